/*
 * Builds a screen of acknowledgement rows from a string resource array. Each row is a tappable
 * label that opens its URL in a Custom Tab tinted with the bar colour, followed by a one-dp
 * separator. The rows and the navigation bar with its close button are created in onViewCreated
 * after the layout is inflated, and nothing is built when no activity is attached.
 */
package com.zalnolin.fmslib.ui;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.browser.customtabs.CustomTabsIntent;

import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.R;

import java.util.ArrayList;

public class FMSAcknowledgementsFragment extends FMSFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate (R.layout.fms_hamburger_acknowledgements_layout, container, false);

        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Nothing can be built without an activity
        final Activity activity = getLifecycleActivity();
        if (activity == null) {
            return;
        }

        LinearLayout acknowledgementsLayout = view.findViewById (R.id.acknowledgementsLayout);

        // Entries come in pairs: label followed by its URL
        final String[] acknowledgements = getResources().getStringArray (R.array.fms_acknowledgements);
        // Stepping by two reads one label and one URL per pass, so a four-item array gives two
        // rows, at i = 0 and i = 2; the array needs an even length for acknowledgements[i+1] to
        // exist.
        for (int i = 0; i < acknowledgements.length; i += 2) {
            String label = acknowledgements[i];
            final String url = acknowledgements[i+1];

            FMSTextView tv = new FMSTextView (activity);
            tv.setTextColor(FMSUtils.webColor("#000"));
            tv.setGravity (Gravity.CENTER_VERTICAL);
            tv.setText (label);
            tv.setTextSize (TypedValue.COMPLEX_UNIT_DIP, 14);
            // Each row fills the width, is 44 dp tall and is inset by 10 dp on both sides; dpToPx
            // turns these into pixels for this activity's screen.
            ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams (ViewGroup.LayoutParams.MATCH_PARENT, FMSDevice.dpToPx(activity,44));
            params.leftMargin = FMSDevice.dpToPx (activity, 10);
            params.rightMargin = params.leftMargin;
            tv.setLayoutParams (params);
            // The listener captures the final url of this pass, so each row opens its own link,
            // and a new Custom Tab intent is built on every tap.
            tv.setOnClickListener(v -> {
                final CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                int color = getResources().getColor(R.color.fmsBarColor);
                builder.setToolbarColor(color);
                CustomTabsIntent customTabsIntent = builder.build();
                customTabsIntent.launchUrl (activity, Uri.parse (url));
            });
            acknowledgementsLayout.addView (tv);

            // Add a line after each entry
            View line = new View (activity);
            // The separator follows every row, the last one included.
            line.setLayoutParams (new LinearLayout.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT, FMSDevice.dpToPx(activity,1)));
            line.setBackgroundColor(getResources().getColor(R.color.fmsSeparatorColor));
            acknowledgementsLayout.addView (line);
        }

        FMSNavigationBar navBar = view.findViewById(R.id.navigationBar);
        navBar.setTitle(getString(R.string.fms_acknowledgements_title));
        ArrayList<FMSBarButtonItem> barButtonItems = new ArrayList<>();
        // The close button dismisses the fragment with animation and no completion callback.
        barButtonItems.add(new FMSBarButtonItem(activity, getResources().getDrawable(R.drawable.fms_x), new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                dismiss(true, null);
            }
        }));
        navBar.setRightItems (barButtonItems);
    }
}
