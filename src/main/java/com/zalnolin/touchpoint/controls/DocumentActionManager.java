/*
 * Pairs a context with a DocumentFileHelper. Both are private, final and fixed at construction.
 */
package com.zalnolin.touchpoint.controls;

import android.content.Context;

import com.zalnolin.touchpoint.model.DocumentFileHelper;

/**
 * Document actions of a library, over the library's cache folders.
 */
public class DocumentActionManager {
    private final Context context;
    private final DocumentFileHelper fileHelper;

    public DocumentActionManager(Context context, DocumentFileHelper fileHelper) {
        this.context = context;
        this.fileHelper = fileHelper;
    }
}
