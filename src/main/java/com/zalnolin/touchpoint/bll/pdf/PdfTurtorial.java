/*
 * Builds the PDF tutorial overlay in code and inserts it into the given root view. The callback
 * lets the viewer keep its thumbnail bar showing while the overlay is up, and hides the bar once
 * the user taps. Each call to showTutorialDialog adds a new overlay, so the caller decides when
 * the first run has happened.
 */
package com.zalnolin.touchpoint.bll.pdf;

import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.touchpoint.R;

/**
 * First-run tutorial of the PDF viewer: a dimmed overlay over the viewer that explains the page
 * thumbnails while the thumbnail bar is shown. A tap closes it and hides the bar again.
 */
public class PdfTurtorial {

    public interface OnPdfTutorialCollback {
        void showThumbMenuWithoutTimer();

        void hideThumbMenu();
    }

    private final FragmentActivity activity;
    private final ViewGroup root;
    private final OnPdfTutorialCollback callback;

    public PdfTurtorial(FragmentActivity activity, ViewGroup root, OnPdfTutorialCollback callback) {
        this.activity = activity;
        this.root = root;
        this.callback = callback;
    }

    public void showTutorialDialog() {
        final FrameLayout overlay = new FrameLayout(activity);
        // Alpha 0xB0 is 176 of 255, about 69% opaque black, which dims the viewer beneath.
        overlay.setBackgroundColor(0xB0000000);
        // Clickable so that taps land on the overlay and don't reach the viewer below.
        overlay.setClickable(true);

        FMSTextView message = new FMSTextView(activity);
        message.setText(R.string.tp_pdf_tutorial_message);
        message.setTextColor(Color.WHITE);
        message.setGravity(Gravity.CENTER);
        // Converts 24 dp to pixels: for example, 48 px at density 2.0.
        int padding = (int) (24 * activity.getResources().getDisplayMetrics().density);
        message.setPadding(padding, padding, padding, padding);
        overlay.addView(message, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        overlay.setOnClickListener(v -> {
            // Removes the overlay and then hides the bar, undoing the two steps of showing in
            // reverse order.
            root.removeView(overlay);
            callback.hideThumbMenu();
        });
        root.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Called after the overlay is added. The bar's own timer is skipped so that it stays up
        // until the tap.
        callback.showThumbMenuWithoutTimer();
    }
}
