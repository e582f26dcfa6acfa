/*
 * Lets the user choose one option of an account field from a list shown under a navigation bar
 * with a Cancel button. The accountField field must be set before the view is created, because
 * onViewCreated reads its title. The adapter makes one row per option, and tapping a row passes
 * that row's index to the listener and then dismisses. Cancel dismisses without calling the
 * listener.
 */
package com.zalnolin.touchpoint.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSNavigationBar;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.model.TPAccountField;

import java.util.ArrayList;

public class TPAuthenticationListFieldFragment extends TPFragment {

    /**
     * Set by the caller before display; the title read does not check for null, while the adapter
     * treats null as an empty list.
     */
    TPAccountField accountField;
    /**
     * Optional; when null, choosing a row only dismisses.
     */
    public Listener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tp_authentication_list_field_fragment, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Context context = view.getContext();

        FMSNavigationBar navigationBar = view.findViewById(R.id.navigationBar);

        // Add cancel button
        ArrayList<FMSBarButtonItem> doneButton = new ArrayList<FMSBarButtonItem>();
        // Despite the list's name, the only button is Cancel; the debouncing listener ignores
        // repeated quick taps.
        doneButton.add(new FMSBarButtonItem(context, context.getString(R.string.fms_cancel), new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                dismiss(true, null);
            }
        }));
        navigationBar.setRightItems(doneButton);
        navigationBar.setTitle(accountField.title);

        ListView listView = view.findViewById(R.id.listView);
        listView.setAdapter(new TPAuthenticationListFieldAdapter());
    }

    class TPAuthenticationListFieldAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // For example, a field with three options yields three rows, and a null field yields
            // none.
            if (accountField == null)
                return 0;
            return accountField.options.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh cell is inflated on every call instead of reusing convertView, so each
            // cell's click listener is bound to its own position.
            View cell = getLayoutInflater().inflate(R.layout.fms_table_view_cell, parent, false);
            FMSTextView textView = cell.findViewById(R.id.textView);
            textView.setText(accountField.options[position].label);
            textView.setTextColor(getResources().getColor(R.color.tpAuthForeground));
            // The listener is told the index before dismissing, so it sees the choice while the
            // fragment is still shown.
            cell.setOnClickListener(view -> {
                if (listener != null)
                    listener.optionSelected(position);
                dismiss(true, null);
            });
            ImageView disclosureIndicator = cell.findViewById(R.id.disclosureIndicator);
            // The arrow is hidden because picking a row ends the choice instead of opening another
            // screen.
            disclosureIndicator.setVisibility(View.GONE);
            return cell;
        }

    }

    public interface Listener {
        void optionSelected(int index);
    }
}
