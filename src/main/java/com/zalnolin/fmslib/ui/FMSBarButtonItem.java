/*
 * Wraps one child view (an image, a text or any given view) as an item for a bar, tappable when
 * built with a listener, centered in a wrap-width, full-height relative layout. Each content
 * constructor runs the base constructor, adds its child, and then layoutView centers it.
 * setDrawable replaces the child with a tinted image. Tinting uses the static tintColor, read from
 * the app's resources when the class loads, and setTintColor walks nested view groups to reach
 * images and texts.
 */
package com.zalnolin.fmslib.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.R;

public class FMSBarButtonItem extends RelativeLayout {

    /**
     * Read once at class load through FMSApplication.getInstance(), so the application instance
     * must exist before this class is first used; changing it later affects only items built or
     * given drawables afterwards.
     */
    public static int tintColor = ContextCompat.getColor(FMSApplication.getInstance(), R.color.fmsTintColor);

    private final Context context;
    /**
     * The child added by the last content constructor or setDrawable; setTintColor starts from it.
     */
    private View subView;

    public FMSBarButtonItem(Context context) {
        this(context, (AttributeSet)null);
    }

    public FMSBarButtonItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FMSBarButtonItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.context = context;

        setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

        if (this.getChildCount() == 1) {
            layoutView();
        }
    }

    public FMSBarButtonItem (Context context, View vw) {
        this (context);

        // Detach the view from any previous parent before adding it here.
        ViewParent parent = vw.getParent();
        if (parent instanceof ViewGroup) {
            ViewGroup parentGroup = (ViewGroup)parent;
            parentGroup.removeView(vw);
        }

        // addView throws if vw still has a parent, which is why it is detached first.
        addView (vw);
        subView = vw;
        layoutView();
    }

    public FMSBarButtonItem(Context context, String text, FMSDebouncingOnClickListener listener) {
        this (context);

        FMSTextView textView = new FMSTextView(context);
        addView(textView);
        subView = textView;
        layoutView();

        textView.setText(text);
        textView.setTextColor(tintColor);
        setOnClickListener(listener);
        setEnabled(true);

        // The cast holds because layoutView just gave the text view RelativeLayout params; the
        // toolbar margin is added on both sides and the centering rule stays.
        RelativeLayout.LayoutParams relative = (RelativeLayout.LayoutParams) textView.getLayoutParams();
        relative.leftMargin = (int) getResources().getDimension(R.dimen.fmsToolbarButtonMargin);
        relative.rightMargin = (int) getResources().getDimension(R.dimen.fmsToolbarButtonMargin);
        textView.setLayoutParams(relative);
    }

    public FMSBarButtonItem (Context context, Drawable drawable, FMSDebouncingOnClickListener listener) {
        this (context);

        setDrawable (drawable);

        setOnClickListener (listener);
        setEnabled(true);
    }

    public static FMSBarButtonItem newFlexibleSpaceItem (Context context) {
        final View v = new View(context);
        final FMSBarButtonItem barButtonItem = new FMSBarButtonItem(context, v);
        // Width 0 with weight 1 gives the item a share of the space left over in a horizontal
        // LinearLayout, so two flexible items around a button split that space evenly; the height
        // of 40 is in pixels.
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 40, 1);
        barButtonItem.setLayoutParams(params);
        return barButtonItem;
    }

    /**
     * Applies the tint to the sub view: image views get a colour filter,
     * text views their text colour, and view groups are tinted recursively.
     *
     * @param tintColor
     */
    private void setTintColor (int tintColor, View subView) {
        // FMSBadge is checked before TextView, so a badge is tinted only when its shouldTint flag
        // is set and never falls through to the plain text branch.
        if (subView instanceof ImageView) {
            ImageView imageView = (ImageView)subView;
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        } else if (subView instanceof FMSBadge) {
            FMSBadge badge = (FMSBadge)subView;
            if (badge.shouldTint) {
                badge.setTextColor(tintColor);
            }
        } else if (subView instanceof TextView) {
            TextView textView = (TextView)subView;
            textView.setTextColor(tintColor);
        } else if (subView instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) subView;
            int childCount = vg.getChildCount();
            for (int i = 0; i < childCount; ++i) {
                View child = vg.getChildAt(i);
                setTintColor (tintColor, child);
            }
        } else {
            FMSLog.v("Attempt was made to set the color of a FMSBarButtonItem with a subView of type " + (subView == null ? "null" : subView.getClass().getCanonicalName()));
        }
    }

    /**
     * Tints only this item's current child; the static tintColor shared by all items is not
     * changed.
     */
    public void setTintColor (int tintColor) {
        setTintColor (tintColor, subView);
    }

    public void setDrawable(Drawable drawable) {
        // Clearing first leaves a single child, so getChildAt(0) in layoutView is the new image.
        removeAllViews();
        ImageView imageView = new ImageView(context);
        addView(imageView);
        subView = imageView;
        layoutView();

        imageView.setImageDrawable(drawable);
        imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        RelativeLayout.LayoutParams relative = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
        relative.leftMargin = (int) getResources().getDimension(R.dimen.fmsToolbarButtonMargin);
        relative.rightMargin = (int) getResources().getDimension(R.dimen.fmsToolbarButtonMargin);
        imageView.setLayoutParams(relative);
    }

    private void layoutView() {
        View view = getChildAt(0);
        if (view != null) {
            RelativeLayout.LayoutParams relative = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            relative.addRule(RelativeLayout.CENTER_IN_PARENT);
            view.setLayoutParams(relative);
        }
    }
}
