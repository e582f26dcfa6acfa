package com.zalnolin.touchpoint.model.actionbar;

import android.content.Context;
import android.os.Bundle;
import android.widget.ImageView;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.analytics.FMSAnalyticsManager;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.fmslib.ui.FMSBadge;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.activity.TPMainActivity;
import com.zalnolin.touchpoint.fragments.locations.TPInitialStoreLocatorFragment;
import com.zalnolin.touchpoint.model.TPLibrary;

import org.json.JSONObject;

/**
 * A TPActionBarItem is a representation of the touchpoint toolbar item.
 */
public abstract class TPActionBarItem {

    public static final String kType = "type";

    public interface ItemWithBadge {
        FMSBadge getBadge();
        int getBadgeCount();
        void setBadge(FMSBadge badge);

        /**
         * When a badge is set, this method will be called by the code that changed the status
         * of the badge.
         */
        void badgeValueChanged(Context ctx);
    }

    /**
     * A type that represents an email item.
     */
    public static final String EMAIL_TYPE = "email";

    /**
     * A type that represents a phone item.
     */
    public static final String PHONE_TYPE = "phone";

    /**
     * A type that offers a chose preferred locations dialog item.
     */
    public static final String DEFAULT_LOCATION_TYPE = "default-location";

    /**
     * A type that offers the ability to turn on or off notifications.
     */
    public static final String NOTIFICATION_TYPE = "notifications";

    /**
     * A type that offers the ability to view bookmarks.
     */
    public static final String BOOKMARKS_TYPE = "bookmarks";

    /**
     * A type that offers the ability to search for locations within the current
     * library.
     */
    public static final String LOCATION_SEARCH_TYPE = "location-finder";

    /**
     * A type that offers the ability to search the current library.
     */
    public static final String SEARCH_TYPE = "search";

    /**
     * A type that opens a URL within the toolbar.
     */
    public static final String URL_TYPE = "url";

    String title = "";
    String type;
    protected TPLibrary library;

    /**
     * Create the type-specific ActionBarItem from the incoming instructions.
     * @param actionItem The JSON instructions for the action bar item.
     * @param defaultsObj The "defaults" object from the document, which can populate
     *                    defaults or fan out other objects.
     * @param library The library that is populating the action item
     * @return Returns the appropriate information for the action
     * item, or null if the creation fails.
     */
    public static TPActionBarItem insertItemByType(
            JSONObject actionItem,
            JSONObject defaultsObj,
            TPLibrary library ) {
        // Stays null for an unknown or missing type and whenever an exception is thrown.
        TPActionBarItem res = null;

        try {
            Class<? extends TPActionBarItem> resType = null;

            // getString throws when "type" is absent, and the outer catch turns that into null.
            String type = actionItem.getString(kType);
            switch(type) {
                case EMAIL_TYPE:
                    resType = TPEmailItem.class;
                    break;
                case PHONE_TYPE:
                    resType = TPPhoneItem.class;
                    break;
                case DEFAULT_LOCATION_TYPE:
                    resType = TPDefaultLocationItem.class;
                    break;
                case NOTIFICATION_TYPE:
                    resType = TPNotificationsItem.class;
                    break;
                case BOOKMARKS_TYPE:
                    resType = TPBookmarksItem.class;
                    break;
                case LOCATION_SEARCH_TYPE:
                    resType = TPLocationsSearchItem.class;
                    break;
                case SEARCH_TYPE:
                    resType = TPSearchItem.class;
                    break;
                case URL_TYPE:
                    resType = TPURLItem.class;
                    break;
            }

            // Types not listed above produce no item.
            if(resType == null) return res;

            // Reflection needs each subclass to have a public no-argument constructor.
            res = resType.newInstance();

            try {
                // type and library are set before fillSpecificKeys, so subclasses can rely on them
                // there.
                res.type = res.itemType();
                res.library = library;
                res.fillSpecificKeys(actionItem, defaultsObj, library);
            }
            catch(Exception e) {
                // We might return the toolbar item without correct init()
            }
        }
        catch (Exception e) {
            res = null;
        }

        return res;
    }

    public abstract int getTitleRes();
    public abstract int getIcon();
    public abstract void fillSpecificKeys(JSONObject actionItem, JSONObject defaultsObj, TPLibrary library);
    public abstract String itemType();

    /**
     * Logs this event to the telemetry system.
     */
    public void logTelemetry() {
        // Records under "action_selected" with the item's type string.
        FMSAnalyticsManager.addEntry("action_selected", "action", itemType());
    }

    public void showChooseDefaultStoreDialog(Context context) {
        final FMSAlertController alertController = new FMSAlertController(context,
                context.getString(R.string.no_preferred_store_title),
                context.getString(R.string.no_preferred_store_message),
                FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);

        FMSAlertAction alertAction = new FMSAlertAction(android.R.string.cancel,
                FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel, null);
        alertController.addAction(alertAction);

        alertAction = new FMSAlertAction(context.getString(R.string.no_preferred_store_button_yes),
                FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault, (action) -> {
                    if (context instanceof TPMainActivity) {
                        showInitialStoreLocatorFragment((TPMainActivity) context, true);
                    }
                });
        alertController.addAction(alertAction);
        alertController.show();
    }

    private void showInitialStoreLocatorFragment(
            TPMainActivity mainActivity, boolean askForPermission) {
        // Asks for location permission once. The callback retries with askForPermission false, so
        // it cannot loop, and the fragment opens even if permission is denied.
        if (askForPermission && !mainActivity.hasPermissions("location")) {
            mainActivity.requestPermissions("location", () -> {
                showInitialStoreLocatorFragment(mainActivity, false);
            });
            return;
        }

        TPInitialStoreLocatorFragment fragment = new TPInitialStoreLocatorFragment();
        Bundle args = new Bundle();
        args.putString("libraryIdentifier", library.getLibraryIdentifier());
        fragment.setArguments(args);
        mainActivity.showNextFragment(fragment);
    }

    public void toTextView(final FMSTextView textView) {
        int titleRes = getTitleRes();
        textView.setText(FMSApplication.getInstance().getString(titleRes));
    }

    public void toImageView(final ImageView imageView) {
        int imageRes = getIcon();
        imageView.setImageResource(imageRes);
        // Tints every icon with the primary colour.
        imageView.setColorFilter(FMSApplication.getInstance().getResources()
                .getColor(R.color.tpPrimaryColor));
    }
}
