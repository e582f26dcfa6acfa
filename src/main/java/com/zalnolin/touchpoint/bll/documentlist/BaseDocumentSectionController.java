/*
 * Keeps a header row's disclosure arrow in step with a TPCategory's open flag. The arrow is set
 * when the row is first bound and again when an open event arrives. A row is also scrolled into
 * view after it is laid out again. The context and container are kept for subclasses; the base
 * methods don't read them.
 */
package com.zalnolin.touchpoint.bll.documentlist;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.model.TPCategory;

/**
 * Header of a category section in the documents list: its disclosure arrow follows the
 * section's open state, and a grown section is scrolled into view.
 */
public class BaseDocumentSectionController {
    protected final Context context;
    protected final LinearLayout container;

    public BaseDocumentSectionController(Context context, LinearLayout container) {
        this.context = context;
        this.container = container;
    }

    public void initSectionBtns(TPCategory category, ViewGroup rowView) {
        setDisclosure(rowView, category.isOpen());
    }

    public void onHeaderOpenedEvent(boolean opened, View headerView) {
        setDisclosure(headerView, opened);
    }

    /**
     * Once the row holding this header has been laid out again, asks the scrolling parent to bring
     * the whole row on screen.
     */
    public void scrollToViewAllRowHeight(LinearLayout rowHeader, int rows) {
        // Treats the header's parent as the whole row; the cast fails if that parent is not a
        // View.
        final View row = (View) rowHeader.getParent();
        // Posting waits until after the pending layout pass, so width and height give the row's
        // new size rather than its size before it grew.
        row.post(() -> row.requestRectangleOnScreen(new Rect(0, 0, row.getWidth(), row.getHeight())));
    }

    private void setDisclosure(View view, boolean opened) {
        ImageView disclose = view.findViewById(R.id.sectionBtnDisclose);
        // Rows without the arrow view are left alone instead of failing.
        if (disclose != null) {
            disclose.setImageResource(opened ? R.drawable.button_disclosure_open : R.drawable.button_disclosure_closed);
        }
    }
}
