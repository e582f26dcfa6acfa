package com.zalnolin.fmslib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zalnolin.fmslib.R;

import java.util.ArrayList;
import java.util.List;

public class FMSToolbar extends RelativeLayout {

    // In order to permit the removal of a barbuttonitem from one toolbar to re-add it to another,
    // we need the LinearLayout that holds items on the outside to be able to be detached from
    // the toolbar.
    private final LinearLayout linearLayout;

    /**
     * Items contain an array only if the array was set internally with setItems.
     * If the items were set with an external call to addView, this array will
     * be null.
     */
    private ArrayList<FMSBarButtonItem> items = null;

    public FMSToolbar(Context context) {
        this(context, null);
    }

    public FMSToolbar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The single LinearLayout child holds all items, centered with side margins and the button
     * height from resources.
     */
    public FMSToolbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.linearLayout = new LinearLayout(context);

        setBackgroundColor(context.getResources().getColor(R.color.fmsToolbarColor));

        int buttonHeight = (int) getResources().getDimension(R.dimen.fmsToolbarButtonHeight);

        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                buttonHeight);
        rl.leftMargin = (int) getResources().getDimension(R.dimen.fmsToolbarButtonMargin);
        rl.rightMargin = (int) getResources().getDimension(R.dimen.fmsToolbarButtonMargin);

        rl.addRule(CENTER_IN_PARENT);
        this.linearLayout.setLayoutParams(rl);

        this.linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        removeAllViews();
        addView(this.linearLayout);
    }

    public void setItems(List<FMSBarButtonItem> items, int height, boolean animated) {
        // Clearing first means a null list leaves the toolbar empty and items null.
        this.linearLayout.removeAllViews();

        if (items == null) {
            this.items = null;
            return;
        }

        // A copy is kept, so later changes to the caller's list do not affect the toolbar.
        this.items = new ArrayList<>(items);
        int tintColor = getResources().getColor(R.color.fmsToolbarBarButtonItemColor);
        for (FMSBarButtonItem barButton : items) {
            barButton.setTintColor(tintColor);
            // A view can have only one parent, so each item is detached from its old parent before
            // being added here.
            ViewParent barButtonParent = barButton.getParent();
            if (barButtonParent instanceof ViewGroup) {
                ((ViewGroup) barButtonParent).removeView(barButton);
            }
            this.linearLayout.addView(barButton);
        }

        // Puts the LinearLayout back as the only child, undoing any views added with addView.
        removeAllViews();
        addView(this.linearLayout);

        LayoutParams rl = (LayoutParams) this.linearLayout.getLayoutParams();
        // The animated flag is ignored; only the height is applied.
        rl.height = height;
        this.linearLayout.setLayoutParams(rl);
    }

    public void setItems(List<FMSBarButtonItem> items, boolean animated) {
        int buttonHeight = (int) getResources().getDimension(R.dimen.fmsToolbarButtonHeight);
        setItems(items, buttonHeight, animated);
    }

    public ArrayList<FMSBarButtonItem> getItems() {
        if (this.items == null) {
            ArrayList<FMSBarButtonItem> newItems = new ArrayList<>();

            // Assumes child 0 is still the LinearLayout of FMSBarButtonItem views.
            LinearLayout layout = (LinearLayout) getChildAt(0);
            int size = layout.getChildCount();
            for (int i = 0; i < size; i++) {
                newItems.add((FMSBarButtonItem) layout.getChildAt(i));
            }
            // An empty result is not cached, so items stays null and this returns null when there
            // are no children.
            if (!newItems.isEmpty()) {
                this.items = newItems;
            }
        }

        return this.items;
    }

    // Items with no animation
    public void setItems(List<FMSBarButtonItem> items) {
        setItems(items, /* animated */ false);
    }
}
