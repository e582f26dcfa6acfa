package com.zalnolin.touchpoint;

/**
 * Used to listen for our index identifier before displaying the results controller.
 */
public interface TPIndexIdentifierResponseListener {
    /**
     * Receives the index identifier once it has been obtained, before the results controller is
     * displayed.
     */
    void indexIdentifierWasSuccessful(String indexID);
}
