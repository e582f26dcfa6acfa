/*
 * Adds a toolbar entry that opens the notifications screen and shows a badge with the count of new
 * notifications. Clicking the entry shows the list first and only then marks every notification as
 * read.
 */
package com.zalnolin.touchpoint.model.actionbar;

import android.content.Context;
import android.view.View;

import com.zalnolin.fmslib.notifications.FMSNotifications;
import com.zalnolin.fmslib.ui.FMSBadge;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.activity.TPMainActivity;
import com.zalnolin.touchpoint.model.TPLibrary;

import org.json.JSONObject;

public class TPNotificationsItem extends TPActionBarItem implements TPActionBarItem.ItemWithBadge, View.OnClickListener {

    @Override
    public int getTitleRes() {
        return R.string.tp_toolbar_item_title_notifications;
    }

    @Override
    public String itemType() { return "notifications"; }

    @Override
    public int getIcon() {
        return R.drawable.ic_menu_notifications;
    }

    @Override
    public void fillSpecificKeys(JSONObject obj, JSONObject assetSizes, TPLibrary library) {
        // no keys
    }

    /**
     * The badge view attached to this item, set and read through the ItemWithBadge methods.
     */
    FMSBadge badge;
    @Override
    public FMSBadge getBadge() {
        return badge;
    }

    @Override
    public void setBadge(FMSBadge badge) {
        this.badge = badge;
    }

    @Override
    public void badgeValueChanged(Context ctx) {

    }

    /**
     * Read from FMSNotifications each time rather than cached, so the count is current whenever it
     * is asked for.
     */
    @Override
    public int getBadgeCount() {
        return FMSNotifications.getNewNotificationsCount();
    }

    @Override
    public void onClick(View view)
    {
        logTelemetry();
        Context c = view.getContext();
        if (c instanceof TPMainActivity) {
            ((TPMainActivity) c).showNotificationsFragment();
            // Marking all as read after the screen opens makes the badge count drop to 0 on its
            // next read.
            FMSNotifications.setAllNotificationsAsRead();
        }
    }
}
