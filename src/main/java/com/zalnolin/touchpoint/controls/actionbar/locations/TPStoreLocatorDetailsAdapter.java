/*
 * Builds the rows of a list that shows the details of one store search result. There is a details
 * row, collapsible hours and contact rows, and a services row that is added only when the store
 * lists services. getView rebuilds each row from searchResult every time it is asked, and it
 * inflates the hours, contact and services containers hidden; onItemClick opens and closes them.
 * The details row shows the distance from the fragment's current location and opens map
 * directions. It also lets the user save the store as the default, or, in the fill and select
 * modes, hand the store id back to the calling activity through reportFillPharmacy.
 * setSearchResult swaps in a new result and redraws every row.
 */
package com.zalnolin.touchpoint.controls.actionbar.locations;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSMapUtils;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.fragments.locations.TPDetailsStoreLocatorFragment;
import com.zalnolin.touchpoint.model.TPLibrary;
import com.zalnolin.touchpoint.model.actionbar.TPDefaultLocationItem;
import com.zalnolin.touchpoint.model.actionbar.locations.TPStoreContact;
import com.zalnolin.touchpoint.model.actionbar.locations.TPStoreDepartment;
import com.zalnolin.touchpoint.model.actionbar.locations.TPStoreHours;
import com.zalnolin.touchpoint.model.actionbar.locations.TPStoreInformation;
import com.zalnolin.touchpoint.model.actionbar.locations.TPStoreManager;
import com.zalnolin.touchpoint.model.actionbar.locations.TPStoreSearchResult;
import com.zalnolin.touchpoint.model.actionbar.locations.TPStoreService;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class TPStoreLocatorDetailsAdapter extends BaseAdapter {
    private final TPLibrary library;
    private final TPDetailsStoreLocatorFragment detailsStoreLocatorFragment;
    private final Activity activity;
    /**
     * Not final because setSearchResult replaces it; each row reads its store data from this field
     * at draw time.
     */
    private TPStoreSearchResult searchResult;
    /**
     * List positions of the rows, matched by the switches in getView and onItemClick. The services
     * row must stay last, because getCount leaves it out when the store has no services.
     */
    private final static int rowDetails = 0;
    private final static int rowHours = 1;
    private final static int rowContact = 2;
    private final static int rowServices = 3;
    private final static int rowCount = 4;

    /**
     * Declares the three calls that the details row makes on the fragment: the current location
     * for the distance, the all-set finish after a first default save, and the locations mode that
     * picks the button label and behaviour.
     */
    public interface LocationInfoProvider {
        LatLng getLocation();

        void finishActivityWithAllSetAlert();
        String getLocationsMode();
    }
    /**
     * The activity is taken from the fragment once, here. Every inflation, string lookup, intent
     * and alert in this adapter uses it.
     */
    public TPStoreLocatorDetailsAdapter(TPLibrary library, TPDetailsStoreLocatorFragment detailsStoreLocatorFragment, TPStoreSearchResult searchResult) {
        super();
        this.library = library;
        this.detailsStoreLocatorFragment = detailsStoreLocatorFragment;
        this.activity = detailsStoreLocatorFragment.getLifecycleActivity();
        this.searchResult = searchResult;
    }

    /**
     * False for a null result, null store information, a null services list or an empty one. In
     * each of those cases getCount returns 3 and the services row is never drawn.
     */
    private boolean isServicesExist() {
        return null != searchResult &&
                null != searchResult.storeInformation() &&
                null != searchResult.storeInformation().services() &&
                0 < searchResult.storeInformation().services().size();
    }

    @Override
    public int getCount() {
        // Gives positions 0 to 2, or 0 to 3 when services exist, matching rowDetails through
        // rowServices.
        return 3 + (isServicesExist() ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        // Rows are not backed by item objects, so callers get null and must work from the position
        // alone.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Stays null for any position outside the four row constants, because the default branch
        // sets nothing.
        View view = null;

        // convertView is ignored and every call inflates a fresh row. As a result, an expanded
        // container comes back hidden after notifyDataSetChanged.
        LayoutInflater inflater = LayoutInflater.from(activity);

        switch (position)
        {
            case rowDetails:
                view = inflater.inflate(R.layout.locations_store_details_item_layout, parent, false);
////////////////////
// Set store name

                FMSTextView title = view.findViewById(R.id.store_name);
                title.setText(searchResult.name());

                FMSTextView distance = view.findViewById(R.id.distance);
                // -1 is a sentinel meaning the distance is unknown; the text is then left blank.
                double distanceInMeters = -1.0f;

                // Any exception thrown while reading the current location or computing the
                // distance is swallowed and leaves the sentinel in place.
                try {
                    LatLng currentLocation = detailsStoreLocatorFragment.getLocation();
                    distanceInMeters = FMSMapUtils.distance(currentLocation, searchResult.location().latLng);
                } catch (Exception ignored) { }

                // US locale: 2500 m is over 1609.344, so 2500 / 1609.344 gives "1.6 mi"; 800 m
                // gives 800 / 0.9144, shown as "875 yd". Other locales: 1500 m gives "1.5 km" and
                // 800 m gives "800 m".
                if (distanceInMeters == -1.0f)
                    distance.setText("");
                else if (Locale.getDefault().getCountry().equals("US"))
                    if (distanceInMeters > 1609.344)
                        distance.setText(String.format("%.1f mi", distanceInMeters / 1609.344));
                    else
                        distance.setText(String.format("%.0f yd", distanceInMeters / 0.9144));
                else if (distanceInMeters > 1000)
                    distance.setText(String.format("%.1f km", distanceInMeters / 1000));
                else
                    distance.setText(String.format("%.0f m", distanceInMeters));
////////////////////
// Set store address

                FMSTextView textView = view.findViewById(R.id.address);
                String address = searchResult.address();
                // Only the first two comma-separated parts are kept, one per line. For "12 Main
                // St, Springfield, IL" the view shows "12 Main St" over "Springfield". An address
                // with no comma is shown unchanged.
                String[] tokens = address.split(",");
                if (tokens.length > 1) {
                    address = tokens[0].trim() + "\n" + tokens[1].trim();
                }
                textView.setText(address);
////////////////////
// Set store hours

                TPStoreInformation storeInformation = searchResult.storeInformation();

                // Every department's hours with a non-empty list add one line showing today's
                // hours to the details row.
                if (null != storeInformation && null != storeInformation.getDepartments()) {
                    LinearLayout hours_layout = view.findViewById(R.id.store_hours_container);
                    Calendar currentDate = Calendar.getInstance();

                    //DAY_OF_WEEK=1 Sunday  DAY_OF_WEEK=2 Monday  DAY_OF_WEEK=3 Tuesday  DAY_OF_WEEK=4 Wednesday
                    //DAY_OF_WEEK=5 Thursday  DAY_OF_WEEK=6 Friday DAY_OF_WEEK=7 Saturday
                    int currentDayOfWeek = (currentDate.get(Calendar.DAY_OF_WEEK) + 5) % 7;

                    //Assume Departments contain the available TPStoreHours
                    for (TPStoreDepartment department : storeInformation.getDepartments())
                        if (null != department.getHours())
                            for (TPStoreHours hours : department.getHours())
                                if (null != hours.hours() && 0 < hours.hours().size()) {
                                    // Inflated with the container as parent but not attached, so
                                    // that its layout params come from the container; addView then
                                    // attaches it.
                                    LinearLayout departmentHourLayout = (LinearLayout) inflater.inflate(R.layout.locations_search_result_horizontal_label_item_layout, hours_layout, false);
                                    showHoursForToday(departmentHourLayout, hours, currentDayOfWeek);
                                    hours_layout.addView(departmentHourLayout);
                                }
                }
///////////////////////////////////////
// Set up directions click listener

                View.OnClickListener directionClick = view1 -> {
                    LatLng storeLatLng = searchResult.location().latLng;
                    // The destination is given as plain "lat,lng" coordinates rather than the
                    // store address. %f is formatted with Locale.US, so each number keeps a
                    // decimal point whatever the device locale.
                    String destination = String.format(Locale.US, "%f,%f", storeLatLng.latitude, storeLatLng.longitude);
                    // Builds a Maps directions URL carrying api=1 and the destination parameter,
                    // then sends it as ACTION_VIEW so the system picks the app that opens it.
                    Uri.Builder uriBuilder = Uri.parse("https://www.google.com/maps/dir/").buildUpon();
                    uriBuilder.appendQueryParameter("api", "1");
                    uriBuilder.appendQueryParameter("destination", destination);
                    Uri queryUri = uriBuilder.build();
                    Intent directionsIntent = new Intent(Intent.ACTION_VIEW, queryUri);
                    activity.startActivity(directionsIntent);
                };
                LinearLayout directions = view.findViewById(R.id.directions);

                directions.setOnClickListener(directionClick);
/////////////////////////////////////
// Set favorite pharmacy

                FMSTextView myPharmacy = view.findViewById(R.id.my_pharmacy);
                LinearLayout setAsMyPharmacy = view.findViewById(R.id.set_as_my_pharmacy);

                // When this store is already the library's default location, the "my pharmacy"
                // label is shown in place of the set button.
                if (searchResult.storeId().equals(library.defaultLocationId())) {
                    myPharmacy.setVisibility(View.VISIBLE);
                    setAsMyPharmacy.setVisibility(View.GONE);
                }
                else {
                    myPharmacy.setVisibility(View.GONE);
                    setAsMyPharmacy.setVisibility(View.VISIBLE);

                    // Default-mode action: saves the store as the default location and reports the
                    // outcome through the callback.
                    setAsMyPharmacy.setOnClickListener(view1 -> {
                        // Read before the save starts, so it reflects whether any default existed
                        // at the time of the click.
                        final boolean isItFirstFavoriteLocation = library.defaultLocationId().isEmpty();
                        TPDefaultLocationItem.saveDefaultLocation(searchResult.storeInformation(), new TPDefaultLocationItem.SaveLocationCallback() {
                            @Override
                            public void onLocationSavedSuccess() {
                                if (isItFirstFavoriteLocation) {
                                    // The callback goes through runOnUiThread, so these UI calls
                                    // reach the main thread.
                                    activity.runOnUiThread(detailsStoreLocatorFragment::finishActivityWithAllSetAlert);
                                }
                                // Redraws every row so that the details row now finds a matching
                                // default id and shows the "my pharmacy" label.
                                activity.runOnUiThread(TPStoreLocatorDetailsAdapter.this::notifyDataSetChanged);
                            }

                            @Override
                            public void onLocationSavedError() {
                                // Hands the failure to notifyLocationSavedError, which posts its
                                // alert to the UI thread.
                                TPStoreLocatorDetailsAdapter.this.notifyLocationSavedError();
                            }
                        });
                    });

                    // A null mode keeps the default label and the default save listener set above.
                    final String locationsMode = detailsStoreLocatorFragment.getLocationsMode();
                    if (null != locationsMode) {
                        FMSTextView label = setAsMyPharmacy.findViewById(R.id.label);

                    // In fill or select mode, this listener replaces the one set above, because a
                    // view holds only one click listener. The button then asks first before
                    // saving.
                    if (locationsMode.equals("fill") || locationsMode.equals("select")) {
                            if (locationsMode.equals("fill")) {
                                label.setText(activity.getString(R.string.location_store_details_fill_at_this_pharmacy));
                            }
                        else {
                            label.setText(activity.getString(R.string.location_store_details_select_this_pharmacy));
                            }

                        setAsMyPharmacy.setOnClickListener(v -> {
                            FMSAlertController alertController = new FMSAlertController(activity, activity.getString(R.string.location_setPreferred_title),
                                    activity.getString(R.string.location_setPreferred_message), FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
                            // "No" returns the store id to the caller without saving a default.
                            alertController.addAction(new FMSAlertAction(activity.getString(R.string.location_setPreferred_button_no), FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault, action -> reportFillPharmacy()));
                            alertController.addAction(new FMSAlertAction(activity.getString(R.string.location_setPreferred_button_yes), FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault, action -> {
                                final boolean isItFirstFavoriteLocation = library.defaultLocationId().isEmpty();
                                // The success callback here finishes with the all-set alert only
                                // for a first default. It does not redraw the rows, and a save
                                // error takes no action.
                                TPDefaultLocationItem.saveDefaultLocation(searchResult.storeInformation(), new TPDefaultLocationItem.SaveLocationCallback() {
                                    @Override
                                    public void onLocationSavedSuccess() {
                                        if (isItFirstFavoriteLocation) {
                                            activity.runOnUiThread(detailsStoreLocatorFragment::finishActivityWithAllSetAlert);
                                        }
                                    }

                                    @Override
                                    public void onLocationSavedError() {

                                    }
                                });

                                // Runs as soon as the save starts, without waiting for its
                                // callback, so the activity gets its result and finishes right
                                // away.
                                reportFillPharmacy();
                            }));
                            alertController.show();
                        });
                        }
                    }
                }
                break;

            case rowHours:
                view = inflater.inflate(R.layout.locations_store_hours_layout, parent, false);

                // Each department's hours block adds a bold title followed by one line per
                // weekday.
                LinearLayout hours_layout = view.findViewById(R.id.container);
                TPStoreInformation storeInformationh = searchResult.storeInformation();

                if (null != storeInformationh && null != storeInformationh.getDepartments()) {
                    for (TPStoreDepartment department : storeInformationh.getDepartments()) {
                        if (null != department.getHours()) {
                            for (TPStoreHours hours : department.getHours()) {
                                buildHoursLayout(inflater, hours_layout, hours);
                            }
                        }
                    }
                }
                // Hidden until onItemClick expands this row.
                hours_layout.setVisibility(View.GONE);

                break;
///////////////////////////////////////

            case rowContact:
                view = inflater.inflate(R.layout.locations_store_contact_layout, parent, false);

                LinearLayout contact_layout = view.findViewById(R.id.container);
                // Hidden until onItemClick expands it; titles and contact lines are added even
                // while it is hidden.
                contact_layout.setVisibility(View.GONE);

                TPStoreInformation storeInformationc = searchResult.storeInformation();
                if (null != storeInformationc &&
                        null != storeInformationc.getDepartments()) {
                    for (TPStoreDepartment department : storeInformationc.getDepartments()) {
                        // Departments with no callable, emailable or fax contacts get no title.
                        // Any department that passes this check is iterated over each of the three
                        // lists that is present.
                        if ((null == department.callableContacts() ||
                                0 >= department.callableContacts().size()) &&
                                (null == department.emailableContacts() ||
                                        0 >= department.emailableContacts().size()) &&
                                (null == department.faxableContacts() ||
                                        0 >= department.faxableContacts().size()))
                            continue;

                        // The title comes before that department's contacts, which are added in a
                        // fixed order: phone, then email, then fax.
                        contact_layout.addView(getTextViewDepartmentTitle(contact_layout.getContext(),department.name()));

                        if (null != department.callableContacts()) for (TPStoreContact storeContact : department.callableContacts()) {
                            addCallableContact(inflater, contact_layout, storeContact);
                        }
                        if (null != department.emailableContacts()) for (TPStoreContact storeContact : department.emailableContacts()) {
                            addEmailableContact(inflater, contact_layout, storeContact);
                        }
                        if (null != department.faxableContacts()) for (TPStoreContact storeContact : department.faxableContacts()) {
                            addFaxableContact(inflater, contact_layout, storeContact);
                        }
                    }
                }

                break;
///////////////////////////////////////

            case rowServices:
                // Reached only when isServicesExist was true, because position 3 exists only in
                // that case.
                view = inflater.inflate(R.layout.locations_store_services_layout, parent, false);

                LinearLayout service_layout = view.findViewById(R.id.container);
                service_layout.setVisibility(View.GONE);

                TPStoreInformation storeInformation1 = searchResult.storeInformation();
                if (null != storeInformation1) {
                    // Each service adds one bulleted line with its name for the "en" key.
                    for (TPStoreService service : storeInformation1.services()) {
                        LinearLayout serviceItem = (LinearLayout)inflater.inflate(R.layout.locations_store_services_item, service_layout, false);
                        FMSTextView serviceName = serviceItem.findViewById(R.id.service);
                        String htmlTestData = "\u2022 " + service.name("en");
                        serviceName.setText(htmlTestData);
                        service_layout.addView(serviceItem);
                    }
                }
                break;
///////////////////////////////////////

            default:
                break;
        }
        return view;
    }

    /**
     * Returns the chosen store to the activity that started this screen, as a "storeId" extra with
     * RESULT_OK, and then closes that activity.
     */
    private void reportFillPharmacy() {
        Intent intent = new Intent();
        intent.putExtra("storeId", searchResult.storeId());
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }

    @SuppressLint("InflateParams")
    private void buildHoursLayout(LayoutInflater inflater, LinearLayout hoursLayout, TPStoreHours storeHours) {
        // A null entry adds nothing, not even a title.
        if (null == storeHours)
            return;

        hoursLayout.addView(getTextViewDepartmentTitle(hoursLayout.getContext(), storeHours.name()));

        ArrayList<String> hours = storeHours.hours();
        String[] days = activity.getResources().getStringArray(R.array.location_day_names);

        // The weekday names and the hours list share the same index, so entry 0 of the hours list
        // is shown beside the first day name.
        for (int index=0; index<days.length; index++) {
            String hours_text = activity.getString(R.string.location_unknown_hours);
            // If the list is shorter than the day array, or is null, get throws. The error is
            // logged, and that day keeps the unknown-hours string.
            try {
                hours_text = hours.get(index);
            }
            catch (Exception e) {
                Log.e(FMSApplication.APP_LOG_TAG, "TPStoreLocatorDetailsAdapter.getView: Store " + searchResult.storeId() + ": " + e.toString());
            }
            LinearLayout hoursItem = (LinearLayout)inflater.inflate(R.layout.locations_store_hours_item, hoursLayout, false);

            FMSTextView dayView = hoursItem.findViewById(R.id.day);
            dayView.setText(days[index]);

            FMSTextView hoursView = hoursItem.findViewById(R.id.hours);
            hoursView.setText(hours_text);
            hoursLayout.addView(hoursItem);
        }
    }

    /**
     * Creates the bold section header used for both department hours and contact groups.
     */
    private FMSTextView getTextViewDepartmentTitle(Context context, String departmentName) {
        FMSTextView dptTitle = new FMSTextView(context);
        dptTitle.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dptTitle.setTextColor(ContextCompat.getColor(context, R.color.fmsTextColor));
        // getDimension returns pixels, so the size is set in pixel units to avoid scaling it a
        // second time.
        dptTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.locations_font_caption));
        dptTitle.setText(departmentName);
        // Padding is in raw pixels, 10 above and 10 below.
        dptTitle.setPadding(0, 10, 0, 10);
        dptTitle.setTypeface(Typeface.DEFAULT_BOLD);

        return dptTitle;
    }

    private void showHoursForToday(LinearLayout hourLayout, TPStoreHours storeHours, int currentDayOfTheWeek) {
        // Indexes the hours list by the Monday-first day computed in getView. A list with fewer
        // than seven entries shows the "unknown hours" string for later days; the caller only
        // checks that the list is non-empty.
        String dailyHours = currentDayOfTheWeek < storeHours.hours().size() ? storeHours.hours().get(currentDayOfTheWeek) : hourLayout.getContext().getString(R.string.location_unknown_hours);
        FMSTextView labelView = hourLayout.findViewById(R.id.store_label_title);
        FMSTextView valueView = hourLayout.findViewById(R.id.store_label_value);

        // The label comes from the location_hours_format string filled with the hours block's
        // name; the value is today's entry.
        labelView.setText(String.format(hourLayout.getContext().getString(R.string.location_hours_format),storeHours.name()));
        valueView.setText(dailyHours);
    }

    /**
     * Adds a phone line whose number is tinted with the primary colour and opens a dial chooser
     * when tapped.
     */
    private void addCallableContact(LayoutInflater inflater, LinearLayout contact_layout, TPStoreContact callableContact) {
        LinearLayout contactItem = (LinearLayout) inflater.inflate(R.layout.locations_store_contact_item, contact_layout, false);
        String contactName = callableContact.name();
        String phoneNumber = callableContact.contact();

        FMSTextView name = contactItem.findViewById(R.id.label);
        name.setText(contactName);

        FMSTextView contact = contactItem.findViewById(R.id.contact);
        contact.setText(phoneNumber);
        contact.setTextColor(activity.getResources().getColor(R.color.tpPrimaryColor));

        contact.setOnClickListener(v -> {
            try {
                // Dials the text currently shown, prefixed with the tel: scheme. Any exception
                // from building or starting the intent is swallowed, so a tap with no matching
                // handler does nothing.
                String anyPhoneNumber = "tel:" + contact.getText().toString();
                Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(anyPhoneNumber));
                activity.startActivity(Intent.createChooser(dialIntent, "Phone call"));
            } catch (Exception ignored) { }

        });

        contact_layout.addView(contactItem);
    }

    /**
     * Adds an email line that opens a send chooser addressed to the shown text.
     */
    private void addEmailableContact(LayoutInflater inflater, LinearLayout contact_layout,TPStoreContact emailableContact) {
        LinearLayout contactItem = (LinearLayout) inflater.inflate(R.layout.locations_store_contact_item, contact_layout, false);
        String contactName = emailableContact.name();
        String emailAddress = emailableContact.contact();

        FMSTextView name = contactItem.findViewById(R.id.label);
        name.setText(contactName);

        FMSTextView contact = contactItem.findViewById(R.id.contact);
        contact.setText(emailAddress);
        contact.setTextColor(activity.getResources().getColor(R.color.tpPrimaryColor));

        contact.setOnClickListener(v -> {
            try {
                String anyEmail = contact.getText().toString();
                // ACTION_SEND with text/plain and EXTRA_EMAIL holding a one-item array prefills
                // the recipient in the chosen mail app.
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{anyEmail});
                activity.startActivity(Intent.createChooser(emailIntent, "Email"));
            } catch (Exception ignored) { }

        });

        contact_layout.addView(contactItem);
    }

    /**
     * Fax lines show the label and number only, with no tap action and no colour tint.
     */
    private void addFaxableContact(LayoutInflater inflater, LinearLayout contact_layout,TPStoreContact  faxableContact) {
        LinearLayout contactItem = (LinearLayout) inflater.inflate(R.layout.locations_store_contact_item, contact_layout, false);
        String contactName = faxableContact.name();
        String faxNumber = faxableContact.contact();

        FMSTextView name = contactItem.findViewById(R.id.label);
        name.setText(contactName);

        FMSTextView contact = contactItem.findViewById(R.id.contact);
        contact.setText(faxNumber);

        contact_layout.addView(contactItem);
    }

    /**
     * Adds a row with the manager's title and, in its second view, the manager's name. A null
     * manager adds nothing.
     */
    private void addManager(LayoutInflater inflater, LinearLayout contact_layout, TPStoreManager manager) {
        if (null == manager)
            return;

        LinearLayout contactItem = (LinearLayout) inflater.inflate(R.layout.locations_store_department_item, contact_layout, false);
        String title = manager.title();
        String phoneNumber = manager.name();

        FMSTextView name = contactItem.findViewById(R.id.title);
        name.setText(title);

        FMSTextView contact = contactItem.findViewById(R.id.name);
        contact.setText(phoneNumber);

        contact_layout.addView(contactItem);
    }

    /**
     * Replaces the store shown and rebuilds every row, which also collapses any expanded row.
     */
    public void setSearchResult(TPStoreSearchResult result) {
        searchResult = result;
        notifyDataSetChanged();
    }

    /**
     * Opens or closes the hidden container of the hours, contact or services row, swapping its
     * arrow icon. Details rows ignore the tap.
     */
    public void onItemClick(int position, View convertView) {

        switch (position) {

            case rowHours:
            case rowContact:
            case rowServices:
                // Expects the row's root view to be a LinearLayout holding both the expand_button
                // and container ids, as the three collapsible layouts inflated in getView are
                // used.
                LinearLayout itemLayout = (LinearLayout)convertView;
                ImageView arrow = itemLayout.findViewById(R.id.expand_button);
                LinearLayout container = itemLayout.findViewById(R.id.container);
                if (container.getVisibility() == View.GONE) {
                    container.setVisibility(View.VISIBLE);
                    arrow.setImageResource(R.drawable.location_button_down_arrow);
                }
                else {
                    container.setVisibility(View.GONE);
                    arrow.setImageResource(R.drawable.location_button_right_arrow);
                }
                break;

            case rowDetails:
            	break;
        }
    }

    /**
     * Posted through runOnUiThread so it can be called from whatever thread delivers the save
     * callback. It does nothing when no activity was obtained.
     */
    public void notifyLocationSavedError() {
        if (activity != null) {
            activity.runOnUiThread(() -> {
                FMSAlertController alertController = new FMSAlertController(activity, activity.getString(R.string.location_setPreferred_error_title),
                        activity.getString(R.string.location_setPreferred_error_message), FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
                // A single OK button in the cancel style with no handler, so it only closes the
                // alert.
                alertController.addAction(new FMSAlertAction(android.R.string.ok, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel, null));
                alertController.show();
            });
        }
    }
}
