/*
 * Draws page dots into a LinearLayout and recolours them as the page changes. createDotScrollBar
 * must run first: it keeps the container and both colours for later updates, and updateIndicator
 * does nothing until a container is set.
 */
package com.zalnolin.touchpoint.controls;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;

import com.zalnolin.fmslib.FMSDevice;

/**
 * A row of page dots; the dot of the current page has its own colour.
 */
public class DotsScrollBarController {
    private LinearLayout container;
    private int selectedColor;
    private int color;

    public void createDotScrollBar(Context context, LinearLayout container, int selectedIndex, int count, int selectedColor, int color) {
        this.container = container;
        this.selectedColor = selectedColor;
        this.color = color;
        // Old dots are removed so that a rebuild with another count doesn't add to them.
        container.removeAllViews();
        // Dots are 8 dp wide with a 4 dp margin on each side, so their centres sit 16 dp apart.
        int size = FMSDevice.dpToPx(context, 8);
        for (int i = 0; i < count; i++) {
            View dot = new View(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(size / 2, 0, size / 2, 0);
            dot.setLayoutParams(params);
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            dot.setBackground(shape);
            container.addView(dot);
        }
        updateIndicator(selectedIndex);
    }

    public void updateIndicator(int position) {
        if (container == null) {
            return;
        }
        // A position outside 0..count-1 leaves every dot in the unselected colour.
        for (int i = 0; i < container.getChildCount(); i++) {
            ((GradientDrawable) container.getChildAt(i).getBackground()).setColor(i == position ? selectedColor : color);
        }
    }
}
