/*
 * Flattens a TPCategory tree into three parallel lists (node, parent, depth) that getView and
 * onRowClick index by the same position. The lists are rebuilt in full from the open flags
 * whenever a sub-category is toggled. Rows are plain FMSTextViews of fixed height, so the host can
 * size the list from getCurrentListHeight. A tap on an unavailable node shows the dependencies
 * alert. Gallery sub-categories and documents go to the document listener, and other
 * sub-categories toggle and then report to the category listener.
 */
package com.zalnolin.touchpoint.controls;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.activity.TPMainActivity;
import com.zalnolin.touchpoint.model.TPCategory;
import com.zalnolin.touchpoint.model.TPIndexNode;
import com.zalnolin.touchpoint.model.documents.TPDocument;

import java.util.ArrayList;

/**
 * The "list" rendering of a category: one row per visible item, in order. An open sub-category's
 * items follow it, indented one step further; a gallery sub-category opens its gallery instead.
 * Unread items are bold, and items that are not available are dimmed and show what they still need.
 */
public class TPCategoryListAdapter extends BaseAdapter {
    /**
     * Height of a row in dp, with one more dp for the divider under it.
     */
    static final int ROW_HEIGHT_DP = 48;
    private static final int INDENT_DP = 16;

    private final TPMainActivity activity;
    private final TPCategory category;
    private final OnDocumentClickListener documentClickListener;
    private final OnCategoryClickListener categoryClickListener;
    private final int level;
    private final int groupIndex;

    /**
     * rows, rowParents and rowLevels always have the same length; entry i of each describes list
     * position i.
     */
    private final ArrayList<TPIndexNode> rows = new ArrayList<>();
    private final ArrayList<TPCategory> rowParents = new ArrayList<>();
    private final ArrayList<Integer> rowLevels = new ArrayList<>();

    public TPCategoryListAdapter(TPMainActivity activity, TPCategory category, OnDocumentClickListener documentClickListener,
                                 OnCategoryClickListener categoryClickListener, int level) {
        this.activity = activity;
        this.category = category;
        this.documentClickListener = documentClickListener;
        this.categoryClickListener = categoryClickListener;
        this.level = level;

        // The documents list numbers its sections by the top-level category's position.
        TPCategory root = category;
        // Walks up to the top-level ancestor; for a top-level category the loop does not run.
        // indexOf gives -1 when that root is not among the visible categories.
        while (root.parentCategory() != null) {
            root = root.parentCategory();
        }
        groupIndex = category.library().visibleCategories().indexOf(root);

        buildRows();
    }

    private void buildRows() {
        rows.clear();
        rowParents.clear();
        rowLevels.clear();
        // Starts at the adapter's own level, so the top rows have a depth equal to level.
        addRows(category, level);
    }

    private void addRows(TPCategory parent, int depth) {
        for (TPIndexNode node : parent.visibleItems()) {
            rows.add(node);
            rowParents.add(parent);
            rowLevels.add(depth);
            // Recursion follows only open, non-gallery sub-categories, so a gallery's items never
            // appear inline.
            if (node instanceof TPCategory && ((TPCategory) node).isOpen() && !isGallery((TPCategory) node)) {
                addRows((TPCategory) node, depth + 1);
            }
        }
    }

    private static boolean isGallery(TPCategory category) {
        return category.presentation() == TPCategory.TPCategoryPresentationMode.TPCategoryPresentationModeGallery;
    }

    /**
     * The height in dp that shows every current row.
     */
    public int getCurrentListHeight() {
        // Example: 5 rows need 5 × 49 = 245 dp.
        return rows.size() * (ROW_HEIGHT_DP + 1);
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused only if it is an FMSTextView, which every row built here is.
        FMSTextView row = convertView instanceof FMSTextView ? (FMSTextView) convertView : new FMSTextView(activity);
        row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                FMSDevice.dpToPx(activity, ROW_HEIGHT_DP)));
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setTextColor(Color.BLACK);
        // Uses the depth relative to this adapter, plus one: a top row gets 16 dp and a row one
        // level deeper gets 32 dp.
        int indent = FMSDevice.dpToPx(activity, INDENT_DP * (rowLevels.get(position) - level + 1));
        row.setPadding(indent, 0, FMSDevice.dpToPx(activity, INDENT_DP), 0);

        final TPIndexNode node = rows.get(position);
        row.setText(node.title());
        row.setTypeface(null, node.isUnread() ? Typeface.BOLD : Typeface.NORMAL);
        row.setAlpha(node.isAvailable() ? 1.0f : 0.5f);
        // 0 means no end drawable, so documents and gallery categories show no arrow.
        int disclosure = 0;
        if (node instanceof TPCategory && !isGallery((TPCategory) node)) {
            disclosure = ((TPCategory) node).isOpen() ? R.drawable.button_disclosure_open : R.drawable.button_disclosure_closed;
        }
        row.setCompoundDrawablesWithIntrinsicBounds(0, 0, disclosure, 0);
        // A tap on a row reaches the list that shows it.
        ((AdapterView<?>) parent).setOnItemClickListener((list, view, itemPosition, id) -> onRowClick(itemPosition));
        return row;
    }

    private void onRowClick(int position) {
        TPIndexNode node = rows.get(position);
        // An unavailable node never toggles or opens; only the alert is shown.
        if (!node.isAvailable()) {
            TPHorizontalChildAdapter.showUnsatisfiedDependenciesAlert(activity, node);
            return;
        }
        TPCategory parent = rowParents.get(position);
        if (node instanceof TPCategory) {
            TPCategory child = (TPCategory) node;
            if (isGallery(child)) {
                // A gallery is opened through the document listener, with a null document and the
                // gallery's own identifier.
                documentClickListener.onItemClick(groupIndex, null, child.identifier());
                return;
            }
            // The flag flips before the rebuild, so buildRows sees the new state.
            child.setOpen(!child.isOpen());
            buildRows();
            // The list redraws before the listener runs. The listener then gets the row's position
            // if the child opened, or its depth negated if it closed, for example -2 for a child
            // at depth 2.
            notifyDataSetChanged();
            // The host resizes the list to the new number of rows.
            categoryClickListener.onItemClick(child.isOpen() ? position : -rowLevels.get(position), child, parent.identifier());
        } else if (documentClickListener.onItemClick(groupIndex, (TPDocument) node, parent.identifier())) {
            // Redraws only when the listener returns true; the rows themselves are not rebuilt.
            notifyDataSetChanged();
        }
    }
}
