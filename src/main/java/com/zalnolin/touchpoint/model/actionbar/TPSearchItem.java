/*
 * Adds a toolbar entry that opens the search screen of the main activity.
 */
package com.zalnolin.touchpoint.model.actionbar;

import android.content.Context;
import android.view.View;

import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.activity.TPMainActivity;
import com.zalnolin.touchpoint.model.TPLibrary;

import org.json.JSONObject;

public class TPSearchItem extends TPActionBarItem implements View.OnClickListener {
    @Override
    public int getTitleRes()
    {
        return R.string.tp_toolbar_item_title_search;
    }

    @Override
    public String itemType() {
        return "search";
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_menu_search;
    }

    @Override
    public void fillSpecificKeys(JSONObject obj, JSONObject assetSizes, TPLibrary library) {
        // This action bar item doesn't have any keys
    }

    @Override
    public void onClick(View view)
    {
        logTelemetry();
        // A null view or a context other than TPMainActivity does nothing, but telemetry is still
        // logged first.
        if (view != null)
        {
            Context c = view.getContext();

            if (c instanceof TPMainActivity)
            {
                TPMainActivity activity = (TPMainActivity) c;
                activity.showSearchFragment();
            }
        }
    }

}
