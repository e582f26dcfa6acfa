/*
 * An AppCompatImageView with only the Context constructor, so it is built in code rather than
 * inflated from layout XML.
 */
package com.zalnolin.jreader.editingTools.controls;

import android.content.Context;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image button of the editing tools, such as the delete button shown over a selected figure.
 */
public class ToolsImageView extends AppCompatImageView {

    public ToolsImageView(Context context) {
        super(context);
    }
}
