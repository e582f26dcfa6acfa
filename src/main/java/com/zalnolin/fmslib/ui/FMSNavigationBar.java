/*
 * Provides a fixed-height bar that inflates its own layout into itself and then fills three
 * containers: left and right hold bar button items, and the middle holds either the default title
 * text view or a view supplied by the caller. init must run before the constructor styles the
 * default title view, because it assigns all view references. Each setter replaces its container's
 * contents as a whole, detaching views from any earlier parent before adding them.
 */
package com.zalnolin.fmslib.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.zalnolin.fmslib.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A navigation bar with left and right bar button items and a title in
 * between. The title can be replaced with a custom title view.
 *
 * ------ ----------------- ------
 * left   title             right
 * items                    items
 * ------ ----------------- ------
 */
public class FMSNavigationBar extends ConstraintLayout {
    /**
     * Assigned by init from the inflated layout; null before that.
     */
    private LinearLayout leftLayout;
    private LinearLayout rightLayout;
    private LinearLayout titleViewContainer;
    private FMSTextView defaultTitleView;

    /**
     * Copies of the lists last passed to the setters, so later changes to the caller's list don't
     * affect them; null until the matching setter is first called.
     */
    private ArrayList<FMSBarButtonItem> leftItems;
    private ArrayList<FMSBarButtonItem> rightItems;

    public FMSNavigationBar(Context context) {
        this(context, null);
    }

    public FMSNavigationBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FMSNavigationBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Must come before the styling below, which reads defaultTitleView.
        init();

        setBackgroundColor(ContextCompat.getColor(context, R.color.fmsNavigationBarColor));

        // Null when the bar is created in code and not yet added to a parent, so default params
        // are made instead.
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) getLayoutParams();
        if (layoutParams == null) {
            layoutParams = generateDefaultLayoutParams();
        }

        // The height is 44 dp, converted to pixels for the screen's density.
        layoutParams.height = Math.round(44 * getResources().getDisplayMetrics().density);
        // On a screen density of 2.0 the height set above is 88 px.
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        setLayoutParams(layoutParams);

        // The default title is bold, wraps to at most two lines and ends in an ellipsis when
        // longer.
        this.defaultTitleView.setTextColor(ContextCompat.getColor(context, R.color.fmsNavigationBarTitleColor));
        this.defaultTitleView.setEllipsize(TextUtils.TruncateAt.END);
        this.defaultTitleView.setLines(2);
        this.defaultTitleView.setTypeface(null, Typeface.BOLD);
    }

    private void init() {
        // Inflating with this bar as root attaches the layout's views as children, which
        // findViewById below relies on.
        LayoutInflater.from(getContext()).inflate(R.layout.fms_navigationbar_view, this);

        this.leftLayout = findViewById(R.id.leftContainer);
        this.rightLayout = findViewById(R.id.rightContainer);
        this.titleViewContainer = findViewById(R.id.titleViewContainer);
        this.defaultTitleView = findViewById(R.id.defaultTitleView);
    }

    /**
     * Clears the left side and adds the given items in list order; an empty list leaves the side
     * empty.
     */
    public void setLeftItems(List<FMSBarButtonItem> items) {
        this.leftLayout.removeAllViews();
        this.leftItems = new ArrayList<>();
        this.leftItems.addAll(items);

        // Every item gets the same tint, overriding any color it had.
        int tintColor = getResources().getColor(R.color.fmsNavigationBarBarButtonItemColor);
        for (FMSBarButtonItem item : this.leftItems) {
            item.setTintColor(tintColor);

            // Detach the item from any previous parent before adding it.
            if (item.getParent() instanceof ViewGroup) {
                ((ViewGroup) item.getParent()).removeView(item);
            }
            this.leftLayout.addView(item);
        }
    }

    /**
     * Same as setLeftItems, for the right container.
     */
    public void setRightItems(List<FMSBarButtonItem> items) {
        this.rightLayout.removeAllViews();
        this.rightItems = new ArrayList<>();
        this.rightItems.addAll(items);

        int tintColor = getResources().getColor(R.color.fmsNavigationBarBarButtonItemColor);
        for (FMSBarButtonItem item : this.rightItems) {
            item.setTintColor(tintColor);

            // Detach the item from any previous parent before adding it.
            if (item.getParent() instanceof ViewGroup) {
                ((ViewGroup) item.getParent()).removeView(item);
            }
            this.rightLayout.addView(item);
        }
    }

    public void setTitle(String title) {
        this.defaultTitleView.setText(title);

        // Clearing first detaches the default title view so it can be re-added; this also drops
        // any custom title view.
        this.titleViewContainer.removeAllViews();
        this.titleViewContainer.addView(this.defaultTitleView);
    }

    /**
     * A null view leaves the title area empty; a later setTitle brings back the default title
     * view.
     */
    public void setCustomTitleView(View titleView) {
        this.titleViewContainer.removeAllViews();
        if (titleView != null) {
            // A view that still has a parent can't be added, so detach it first.
            if (titleView.getParent() instanceof ViewGroup) {
                ((ViewGroup) titleView.getParent()).removeView(titleView);
            }
            this.titleViewContainer.addView(titleView);
        }
    }

}
