/*
 * Adds a bottom offset to the list's last item only. The dp value is converted to pixels with that
 * view's context.
 */
package com.zalnolin.touchpoint.controls;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.zalnolin.fmslib.FMSDevice;

/**
 * Leaves space (in dp) under the last row of a list.
 */
public class BottomSpaceItemDecorator extends RecyclerView.ItemDecoration {
    private final int space;

    public BottomSpaceItemDecorator(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Other rows leave outRect as it was passed in.
        if (parent.getChildAdapterPosition(view) == state.getItemCount() - 1) {
            outRect.bottom = FMSDevice.dpToPx(view.getContext(), space);
        }
    }
}
