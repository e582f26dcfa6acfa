package com.zalnolin.touchpoint.controls.actionbar.locations;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.zalnolin.fmslib.FMSMapUtils;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.model.TPLibrary;
import com.zalnolin.touchpoint.model.actionbar.locations.TPStoreDepartment;
import com.zalnolin.touchpoint.model.actionbar.locations.TPStoreHours;
import com.zalnolin.touchpoint.model.actionbar.locations.TPStoreInformation;
import com.zalnolin.touchpoint.model.actionbar.locations.TPStoreSearchResult;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * List adapter for store search results. Each row shows name, distance, address, a default-store
 * marker and today's hours for each department.
 */
public class TPPharmacyListAdapter extends BaseAdapter {
    private final LocationProvider locationProvider;
    private final TPLibrary library;
    private final ArrayList<TPStoreSearchResult> searchResults;
    final OnMoreBtnClick listener;

    static class ViewHolder {
        FMSTextView storeName;
        FMSTextView distance;
        FMSTextView address;
        FMSTextView myPharmacy;
        LinearLayout hoursContainer;
    }

    public TPPharmacyListAdapter(TPLibrary library, LocationProvider locationProvider, ArrayList<TPStoreSearchResult> searchResults, OnMoreBtnClick listener) {
        this.library = library;
        this.locationProvider = locationProvider;
        this.searchResults = searchResults;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return searchResults.size();
    }

    @Override
    public Object getItem(int i) {
        return searchResults.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row position doubles as the ID, so IDs are not stable if searchResults changes.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view = convertView;
        if (view == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            view = inflater.inflate(R.layout.locations_search_result_item_layout, parent, false);
            view.setTag(holder);

            holder.storeName = view.findViewById(R.id.store_name);
            holder.distance = view.findViewById(R.id.distance);
            holder.address = view.findViewById(R.id.address);
            holder.myPharmacy = view.findViewById(R.id.my_pharmacy);
            holder.hoursContainer = view.findViewById(R.id.linearLayout_hours_container);

        } else {
            holder = (ViewHolder) view.getTag();
        }
        
        try {
            // Any error while binding leaves the row partly filled instead of crashing the list. A
            // recycled row may then still show the previous store's data.
            setViewData(position, holder);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }

    private void setViewData(int position, ViewHolder holder) {
        TPStoreSearchResult result = searchResults.get(position);

        String name = result.name();
        String address = result.address();
        result.phone();
        String storeId = result.storeId();

        // -1 means the distance is unknown. A missing location or any failure in
        // FMSMapUtils.distance leaves the distance text blank.
        double distance = -1;
        try {
            LatLng currentLocation = locationProvider.getCurrentLocation();
            distance = FMSMapUtils.distance(currentLocation, result.location().latLng);
        } catch (Exception e) {
        }

        holder.storeName.setText(name);

        // Only the first two comma-separated parts are kept, one per line. For example "1 Main St,
        // Springfield, IL" becomes "1 Main St\nSpringfield".
        String[] split = address.split(",");
        if (split.length > 1) {
            address = split[0].trim() + "\n" + split[1].trim();
        }
        holder.address.setText(address);

        TPStoreInformation storeInformation = result.storeInformation();

        if (storeId.equals(library.defaultLocationId())) {
            holder.myPharmacy.setVisibility(View.VISIBLE);
        } else {
            holder.myPharmacy.setVisibility(View.GONE);
        }

        // The distance is in metres. Device locales in the US show miles above 1609.344 m and
        // yards below. For example 2414 m shows as "1.5 mi" and 800 m as "875 yd".
        if (distance == -1) {
            holder.distance.setText("");
        } else if (Locale.getDefault().getCountry().equals("US")) {
            if (distance > 1609.344) {
                holder.distance.setText(String.format("%.1f mi", (distance / 1609.344)));
            } else {
                holder.distance.setText(String.format("%.0f yd", (distance / 0.9144)));
            }
        } else {
            // Other locales show km above 1000 m and whole metres below. For example 2500 m shows
            // as "2.5 km".
            if (distance > 1000) {
                holder.distance.setText(String.format("%.1f km", (distance / 1000)));
            } else {
                holder.distance.setText(String.format("%.0f m", distance));
            }
        }

        holder.hoursContainer.removeAllViews();
        if (storeInformation != null) {
            // Day of week, starting at zero for Monday
            int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
            // Calendar numbers Sunday as 1 through Saturday as 7. Shifting by 5 modulo 7 gives
            // Monday 0 through Sunday 6, for example Monday 2 gives 0 and Sunday 1 gives 6.
            day = (day + 5) % 7;

            ArrayList<TPStoreDepartment> departments = storeInformation.getDepartments();
            // When no departments are listed, the container stays empty.
            if (departments != null && departments.size() > 0) {
                String formatString = holder.hoursContainer.getContext().getString(R.string.location_hours_format);
                for (TPStoreDepartment department : departments) {
                    for (TPStoreHours storeHours : department.getHours()) {
                        String title = String.format(formatString, department.name());
                        // One row is added for each hours entry, and all of a department's rows
                        // share the same title. Each hours list must hold seven entries, indexed
                        // from Monday.
                        holder.hoursContainer.addView(getHoursItem(holder.hoursContainer, title, storeHours.hours().get(day)));
                    }
                }
            }
        }
    }

    private View getHoursItem(ViewGroup parent, String label, String value) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View convertView = inflater.inflate(R.layout.locations_search_result_horizontal_label_item_layout, parent, false);

        FMSTextView storeLabel = convertView.findViewById(R.id.store_label_title);
        storeLabel.setText(label);

        FMSTextView storeValue = convertView.findViewById(R.id.store_label_value);
        storeValue.setText(value);

        return convertView;
    }

    public interface OnMoreBtnClick {
        void onMoreBtnCLick(int position);
    }

    public interface LocationProvider {
        LatLng getCurrentLocation();
    }
}
