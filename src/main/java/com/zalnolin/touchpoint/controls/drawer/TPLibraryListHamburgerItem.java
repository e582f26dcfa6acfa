/*
 * Holds one drawer row's title and its ItemType, which the adapter reads to choose the row layout
 * and view type.
 */
package com.zalnolin.touchpoint.controls.drawer;

public class TPLibraryListHamburgerItem {
    String titleText;
    /**
     * This must not be null, because getItemViewType calls ordinal on it.
     */
    TPLibraryListHamburgerAdapter.ItemType type;

    public TPLibraryListHamburgerItem(String titleText, TPLibraryListHamburgerAdapter.ItemType type) {
        this.titleText = titleText;
        this.type = type;
    }

    public String getTitleText() {
        return this.titleText;
    }

    public void setTitleText(String item) {
        this.titleText = item;
    }

    public TPLibraryListHamburgerAdapter.ItemType getType() {
        return type;
    }

    public void setType(TPLibraryListHamburgerAdapter.ItemType type) {
        this.type = type;
    }
}
