/*
 * TPCategoryListAdapter passes the top-level category's index as groupIndex, and redraws its rows
 * when true is returned.
 */
package com.zalnolin.touchpoint.controls;

import com.zalnolin.touchpoint.model.documents.TPDocument;

/**
 * A tap on a document, or with a null document on a category's "view all" entry.
 * Returns true when the tap was handled.
 */
public interface OnDocumentClickListener {
    boolean onItemClick(int groupIndex, TPDocument document, String categoryIdentifier);
}
