/*
 * Base fragment that sets the activity's rotation policy whenever the view appears and fills the
 * navigation item's right-hand bar buttons once the view is created. Subclasses supply those
 * buttons by overriding getRightItems, whose default is an empty list.
 */
package com.zalnolin.touchpoint.fragments;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;

import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSFragment;
import com.zalnolin.fmslib.ui.FMSNavigationItem;
import com.zalnolin.touchpoint.R;

import java.util.ArrayList;
import java.util.List;

public class TPFragment extends FMSFragment {
    @Override
    public void viewDidAppear(boolean animated) {
        super.viewDidAppear(animated);

        Activity a = getLifecycleActivity();
        // A detached fragment has no activity, so the orientation is left unchanged.
        if (a == null) return;

        // This resource flag chooses sensor portrait (either way up) over full sensor rotation.
        if (getResources().getBoolean(R.bool.tp_lock_rotation_to_portrait)) {
            a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else {
            a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }

    protected List<FMSBarButtonItem> getRightItems() {
        return new ArrayList<>();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Right items are set only when both a navigation controller and a navigation item exist.
        if (getNavigationController() != null) {
            FMSNavigationItem item = getNavigationItem();
            if (item != null)
                item.setRightItems(getRightItems());
        }
    }
}
