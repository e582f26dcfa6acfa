package com.zalnolin.touchpoint.controls.actionbar;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.zalnolin.fmslib.notifications.FMSNotificationMessage;
import com.zalnolin.fmslib.notifications.FMSNotifications;
import com.zalnolin.fmslib.notifications.FMSNotificationsRealm;
import com.zalnolin.fmslib.ui.FMSBadge;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSButton;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.fmslib.ui.FMSToolbar;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.model.actionbar.TPActionBar;
import com.zalnolin.touchpoint.model.actionbar.TPActionBarItem;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;

/**
 * Builds the toolbar from an action bar model and keeps its notification badges in step with the
 * notifications Realm. It registers itself as the change listener on the notification results.
 */
public class TPActionBarController implements RealmChangeListener<RealmResults<FMSNotificationMessage>> {
    protected final TPActionBar actionBar;
    protected final FMSToolbar toolbar;
    protected final Context context;
    Realm realm;
    RealmResults<FMSNotificationMessage> notifications;

    public TPActionBarController(Context context, FMSToolbar toolbar, TPActionBar actionBar) {
        this.context = context;
        this.toolbar = toolbar;
        this.actionBar = actionBar;
    }

    // Build the toolbar buttons from the action bar items, separated by flexible spaces
    public void initToolBarButtons (){
        // A flexible space opens the list, and another follows each button. This spreads the
        // buttons evenly with equal gaps at both ends.
        ArrayList<FMSBarButtonItem> items = new ArrayList<>();
        FMSBarButtonItem flexibleSpaceItem = FMSBarButtonItem.newFlexibleSpaceItem(context);
        items.add(flexibleSpaceItem);
        ArrayList<TPActionBarItem> actionBarItems = actionBar.getItems();
        LayoutInflater inflater = LayoutInflater.from(this.context);

        for (int i = 0; i < actionBarItems.size(); i++){
            TPActionBarItem actionBarItem = actionBarItems.get(i);
            // A "phone" item is left out entirely, with no button and no spacer, when no activity
            // can handle ACTION_DIAL.
            if (!actionBarItem.itemType().equals("phone") || isPhoneCallAvailable()) {
                items.add(new FMSBarButtonItem(context, initButtonContainer(actionBarItem, inflater)));
                items.add(FMSBarButtonItem.newFlexibleSpaceItem(context));
            }
        }
        // The -1 and false are passed unchanged to FMSToolbar.setItems.
        toolbar.setItems(items, -1, false);
    }

    /**
     * Reports whether any installed activity resolves a plain ACTION_DIAL intent. On a device with
     * no dialer this is false.
     */
    private boolean isPhoneCallAvailable() {
        Intent intent = new Intent(Intent.ACTION_DIAL);

        PackageManager pm = context.getPackageManager();
        ComponentName cn = intent.resolveActivity(pm);
        if (cn == null) {
            return false;
        }

        return true;
    }

    protected View initButtonContainer(TPActionBarItem actionBarItem, LayoutInflater inflater) {
        View layout = inflater.inflate(R.layout.bottom_bar_layout_item, toolbar, false);
        // RelativeLayout params replace whatever params the inflation against the toolbar
        // produced, so the item keeps its content size.
        layout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ImageView icon = layout.findViewById(R.id.menu_icon);
        actionBarItem.toImageView(icon);
        FMSTextView text = layout.findViewById(R.id.menu_title);
        actionBarItem.toTextView(text);
        FMSBadge badge = layout.findViewById(R.id.menu_badge);
        if (actionBarItem instanceof TPActionBarItem.ItemWithBadge) {
            TPActionBarItem.ItemWithBadge itemWithBadge = (TPActionBarItem.ItemWithBadge) actionBarItem;
            // The item keeps a reference to its badge view. That lets updateBadgeViews refresh it
            // later without rebuilding the toolbar.
            itemWithBadge.setBadge(badge);
            updateBadgeView(badge, itemWithBadge);
        }

        if (actionBarItem instanceof View.OnClickListener) {
            View.OnClickListener onClickActionBarItem = (View.OnClickListener) actionBarItem;
            layout.setOnClickListener(onClickActionBarItem);
            icon.setOnClickListener(onClickActionBarItem);
            // The title text gets no click listener of its own. Taps on it reach the item only if
            // they fall through to the container.
            badge.setOnClickListener(onClickActionBarItem);
        }

        return layout;
    }

    public void updateBadgeView(FMSButton badgeView, TPActionBarItem.ItemWithBadge actionBarItem) {
        int notificationsUnreadCount = actionBarItem.getBadgeCount();

        // A count of zero or less hides the badge with GONE, so it takes up no space.
        if (notificationsUnreadCount > 0){
            String badgeText;
            // Counts above 99 are capped and show as "99", for example 150 becomes "99". The
            // callback is still given the real count.
            if (notificationsUnreadCount > 99){
                badgeText = String.valueOf(99);
            } else {
                badgeText = String.valueOf(notificationsUnreadCount);
            }
            badgeView.setText(badgeText);
            // white text color
            badgeView.setTextColor(ContextCompat.getColor(badgeView.getContext(),android.R.color.white));
            badgeView.setVisibility(View.VISIBLE);
            // This runs only when a badge is visible. Going from a non-zero count back to zero
            // never calls badgeValueChanged.
            actionBarItem.badgeValueChanged(badgeView.getContext());
        } else {
            badgeView.setVisibility(View.GONE);
        }
    }

    public void updateBadgeViews() {
        ArrayList<TPActionBarItem> actionBarItems = actionBar.getItems();

        for (TPActionBarItem actionBarItem : actionBarItems) {
            if (actionBarItem instanceof TPActionBarItem.ItemWithBadge) {
                TPActionBarItem.ItemWithBadge itemWithBadge = (TPActionBarItem.ItemWithBadge) actionBarItem;

                // This skips items whose button was never built, for example before
                // initToolBarButtons runs or when the item was filtered out.
                if (itemWithBadge.getBadge() != null) {
                    updateBadgeView(itemWithBadge.getBadge(), itemWithBadge);
                }
            }
        }
    }

    @Override
    public void onChange(RealmResults<FMSNotificationMessage> fmsNotificationMessages) {
        // The notification messages have changed, update the notifications button after a short delay
        toolbar.postDelayed(this::updateBadgeViews, 400);
    }

    public void onPause() {
        try {
            // Unregistering a receiver that is not registered throws. The exception is caught so
            // that onPause can run more than once, or before onResume.
            context.unregisterReceiver(mNotificationMessageReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Closing the Realm also drops the listener added in setNotificationChangeListener, so no
        // further onChange calls arrive after a pause.
        if (actionBar.isItemActive("notifications")) {
            resetNotificationChangeListener();
        }
    }

    public void onConfigurationChange() {

    }

    public void onResume(Context context) {
        try {
            // Any earlier registration is removed first, so repeated onResume calls do not
            // register the receiver twice.
            context.unregisterReceiver(mNotificationMessageReceiver);
        } catch (Exception e) {
            // continue even if there's an error
        }
        // From Android 14 a receiver registered at run time must say whether other apps may reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(mNotificationMessageReceiver, new IntentFilter("com.google.android.c2dm.intent.RECEIVE"), Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(mNotificationMessageReceiver, new IntentFilter("com.google.android.c2dm.intent.RECEIVE"));
        }

        if (actionBar.isItemActive("notifications")) {
            // A new query and listener are attached on every resume. This relies on onPause having
            // closed the previous Realm.
            setNotificationChangeListener(context);
            checkNewMessages();
        }
    }

    public void destroy() {

    }

    private void setNotificationChangeListener(Context context) {
        if (realm == null) {
            initRealm(context);
        }

        notifications = realm.where(FMSNotificationMessage.class).findAll();
        // The sort gives a new RealmResults, and the listener is attached to that sorted result,
        // not to the findAll result.
        notifications = notifications.sort("sentDate", Sort.DESCENDING);

        notifications.addChangeListener(this);
    }

    public void resetNotificationChangeListener() {
        closeRealm();
    }

    private void initRealm(Context context) {
        RealmConfiguration realmConfiguration = FMSNotificationsRealm.getRealmConfig(context);
        realm = Realm.getInstance(realmConfiguration);
    }

    private void closeRealm() {
        if (realm != null) {
            realm.close();
            // Setting the field to null lets setNotificationChangeListener open a fresh instance
            // on the next resume.
            realm = null;
        }
    }

    public void checkNewMessages(){
        FMSNotifications.checkNew();
    }

    /**
     * Each matching broadcast starts a new-message check and does not read the intent.
     */
    private final BroadcastReceiver mNotificationMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkNewMessages();
        }
    };
}
