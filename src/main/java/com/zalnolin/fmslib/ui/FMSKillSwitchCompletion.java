/*
 * Callback pair through which a kill switch query reports either a response or an error.
 */
package com.zalnolin.fmslib.ui;

public interface FMSKillSwitchCompletion {
    void result(Object token, FMSKillSwitchResponse response);
    void error(Object token, FMSKillSwitchClient.Errors error);
}
