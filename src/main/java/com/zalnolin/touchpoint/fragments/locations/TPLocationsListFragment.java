/*
 * Shows the store list as a single-choice ListView, passes row taps to an OnListItemClick
 * listener, and keeps the TPPharmacyListAdapter given by the parent so it can refresh and scroll.
 * requestFocus, setAdapter and updateSelection use views made in onCreateView, so they need the
 * view to exist first.
 */
package com.zalnolin.touchpoint.fragments.locations;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.controls.actionbar.locations.TPPharmacyListAdapter;

public class TPLocationsListFragment extends Fragment {
    private View rootView;
    private ListView listView;
    private OnListItemClick listenerOnItemClick;
    private TPPharmacyListAdapter adapter;

    void requestFocus() {
        rootView.requestFocus();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.locations_list_layout, container, false);
        listView = rootView.findViewById(R.id.pharmacy_list);

        // Taps are ignored until a listener is set.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (listenerOnItemClick != null) {
                listenerOnItemClick.onListItemClick (position);
            }
        });

        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

        return rootView;
    }

    public void setAdapter(TPPharmacyListAdapter adapter) {
        this.adapter = adapter;
        this.listView.setAdapter(this.adapter);
    }

    public TPPharmacyListAdapter adapter() {
        return this.adapter;
    }

    /**
     * Posted so that it runs after pending layout, when the height is known. It refreshes the
     * rows, then puts the chosen row's top half the list's height below the top: in an 800 px
     * list, the row starts 400 px down.
     */
    void updateSelection(int position) {
        listView.post(() -> {
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
            int rowHeight = listView.getHeight();
            listView.setSelectionFromTop(position, rowHeight/2);
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the rows on resume, because the shared list may have changed while this screen
        // was not shown.
        if (adapter != null) {
           adapter.notifyDataSetChanged();
        }
    }

    void setListenerOnItemClick(OnListItemClick listenerOnItemClick) {
        this.listenerOnItemClick = listenerOnItemClick;
    }

    public interface OnListItemClick {
        void onListItemClick(int position);
    }
}
