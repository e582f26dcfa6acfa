package com.zalnolin.fmslib.ui;

/**
 * Runs when the user has answered a kill switch alert.
 */
public interface FMSKillSwitchAlertCompletion {
    void completion();
}
