/*
 * A subclass of BaseDocumentSectionController that adds nothing of its own; it forwards the
 * context and container to the base constructor.
 */
package com.zalnolin.touchpoint.bll.documentlist;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * The section controller this flavour's target instance asks for.
 */
public class AdvancedDocumentSectionController extends BaseDocumentSectionController {
    public AdvancedDocumentSectionController(Context context, LinearLayout container) {
        super(context, container);
    }
}
