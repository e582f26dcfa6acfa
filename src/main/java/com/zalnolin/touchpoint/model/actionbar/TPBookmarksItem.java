/*
 * Action bar entry that opens the bookmarks screen when tapped; it takes no settings from its JSON
 * definition.
 */
package com.zalnolin.touchpoint.model.actionbar;

import android.content.Context;
import android.view.View;

import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.activity.TPMainActivity;
import com.zalnolin.touchpoint.model.TPLibrary;

import org.json.JSONObject;

public class TPBookmarksItem extends TPActionBarItem implements View.OnClickListener {
    @Override
    public int getTitleRes() {
        return R.string.tp_toolbar_item_title_bookmarks;
    }

    @Override
    public int getIcon() { return R.drawable.ic_menu_bookmarks; }

    @Override
    public void fillSpecificKeys(JSONObject ai, JSONObject parentObj, TPLibrary library) {

    }

    @Override
    public void onClick(View view) {
        // Telemetry is logged before the null checks, so the tap is recorded even when no view or
        // context is available.
        logTelemetry();

        if(view == null || view.getContext() == null) return;
        Context context = view.getContext();

        // Only a TPMainActivity context can show the bookmarks fragment; with any other context
        // the tap does nothing further.
        if (context instanceof TPMainActivity) {
            TPMainActivity mainActivity = (TPMainActivity) context;
            mainActivity.showBookmarksFragment();
        }
    }

    @Override
    public String itemType() { return BOOKMARKS_TYPE; }

}
