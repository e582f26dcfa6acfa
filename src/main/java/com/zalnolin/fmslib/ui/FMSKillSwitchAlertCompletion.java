/*
 * A single-method callback, so the answer handler can be a lambda.
 */
package com.zalnolin.fmslib.ui;

/**
 * Runs when the user has answered a kill switch alert; button is the one chosen.
 */
public interface FMSKillSwitchAlertCompletion {
    void completion(FMSKillSwitchResponse.Button button);
}
