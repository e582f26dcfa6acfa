/*
 * Callback set for a library screen's loading cycle. It covers starting with an optional spinner,
 * refreshing features and the document list, reporting an error, and showing the list.
 */
package com.zalnolin.touchpoint.controls;

/**
 * Told by DocumentFactory when loading the library starts, ends or fails; the library screens
 * also call updateFeatures and updateDocumentsList on themselves.
 */
public interface OnDataChangedListener {
    void startInitData(boolean showInitialDownloadSpinning);

    void updateFeatures();

    void updateDocumentsList();

    void onErorr(String error);

    void showDocumentsList();
}
