/*
 * Callbacks in two phases, categories then available ids, each with a start and an end. Parse
 * failures and download failures are reported separately so that a caller can tell them apart.
 */
package com.zalnolin.touchpoint.controls;

import com.zalnolin.touchpoint.model.TPCategory;

import java.util.ArrayList;

/**
 * Steps of fetching a library index and its member-available ids.
 */
public interface OnIndexDataReceiveListener {
    void startGetCategories();

    void errorOnDataParse(String error);

    void errorOnDataDownload(String error);

    void endGetCategories(ArrayList<TPCategory> categories);

    void startGetAuthids();

    void endGetAuthids(ArrayList<String> availableIds);
}
