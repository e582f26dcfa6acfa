/*
 * One-method callback: the receiver gets every signature in a single call, not one call per field.
 */
package com.zalnolin.touchpoint.controls.forms;

import java.util.HashMap;

/**
 * Receives the gathered signatures: the PNG file path of each signature, by form field id.
 */
public interface iOnSignatureGathered {
    void onActionSignatureGathered(HashMap<String, String> signatures);
}
