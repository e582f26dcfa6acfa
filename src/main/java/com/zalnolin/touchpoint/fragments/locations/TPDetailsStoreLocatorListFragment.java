/*
 * Holds the list of store detail rows for the details screen; the parent must call setAdapter
 * after onCreateView, row clicks are forwarded to the adapter, and updateSelection scrolls a row
 * to mid-height.
 */
package com.zalnolin.touchpoint.fragments.locations;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.controls.actionbar.locations.TPStoreLocatorDetailsAdapter;

public class TPDetailsStoreLocatorListFragment extends Fragment {

    /**
     * The ListView inflated by this instance; setAdapter and updateSelection act on that one.
     */
    private ListView list;
    private View view;
    private TPStoreLocatorDetailsAdapter adapter;

    public View view() {
        return view;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.locations_list_layout, container, false);
        getActivity();
        list = (ListView) view.findViewById(R.id.pharmacy_list);
        // The click lambda reads the adapter field at click time, so it uses whichever adapter
        // setAdapter installed last.
        list.setOnItemClickListener((parent, view1, position, id) ->
                adapter.onItemClick(position, view1));
        // Single choice mode lets one row show as checked.
        list.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        return view;
    }

    public void setAdapter(TPStoreLocatorDetailsAdapter adptr) {
        adapter = adptr;
        // list exists only after onCreateView, so this must not be called earlier.
        list.setAdapter(adapter);
    }

    public TPStoreLocatorDetailsAdapter adapter() {
        return adapter;
    }

    public void updateSelection(final int selection) {
        // Posted so it runs after layout; height / 2 puts the row's top at the middle of the list,
        // for example 400 px down in an 800 px tall list.
        list.post(() -> {
            ((BaseAdapter)list.getAdapter()).notifyDataSetChanged();
            int height = list.getHeight();
            list.setSelectionFromTop(selection, height / 2);
        });
    }
}
