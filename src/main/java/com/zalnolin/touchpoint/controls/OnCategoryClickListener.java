/*
 * Callback for taps on sub-categories. TPCategoryListAdapter passes the row's position when a
 * child opens and its negated depth when it closes.
 */
package com.zalnolin.touchpoint.controls;

import com.zalnolin.touchpoint.model.TPCategory;

/**
 * A tap on a sub-category. A negative position asks to collapse the open child at that level.
 */
public interface OnCategoryClickListener {
    boolean onItemClick(int position, TPCategory category, String parentCategoryIdentifier);
}
