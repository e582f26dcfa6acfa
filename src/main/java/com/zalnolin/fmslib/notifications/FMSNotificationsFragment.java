/*
 * Shows the stored notification messages in a list with a close button in its navigation bar, or
 * an empty-state text when there are none. onViewCreated fills the bar and picks which of the two
 * views is visible. updateList then binds a fresh adapter over
 * FMSNotifications.getNotificationsList(), and onChange, the Realm change callback, rebinds it
 * whenever it is notified. listView is set in onViewCreated, so updateList works only after that
 * has run.
 */
package com.zalnolin.fmslib.notifications;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.zalnolin.fmslib.R;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSFragment;
import com.zalnolin.fmslib.ui.FMSNavigationBar;
import com.zalnolin.fmslib.ui.FMSTextView;

import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.util.ArrayList;

public class FMSNotificationsFragment extends FMSFragment implements RealmChangeListener<RealmResults<FMSNotificationMessage>> {

    private ListView listView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.notifications_fragment_view, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The close button needs an activity for its context, so the bar is filled only while the
        // fragment is attached; the list below is set up either way.
        FragmentActivity act = getLifecycleActivity();
        if (act != null) {
            FMSNavigationBar navBar = view.findViewById(R.id.navigationBar);
            navBar.setTitle(getString(R.string.notifications_title));
            ArrayList<FMSBarButtonItem> barButtonItems = new ArrayList<>();
            barButtonItems.add(new FMSBarButtonItem(act, getResources().getDrawable(R.drawable.fms_x), new FMSDebouncingOnClickListener() {
                @Override
                public void doClick(View v) {
                    dismiss(true, null);
                }
            }));
            navBar.setRightItems (barButtonItems);
        }

        listView = view.findViewById (R.id.ListView);

        FMSTextView noNotificationsView = view.findViewById (R.id.fms_notifications_no_notifications);

        // The empty check runs only here; onChange later rebinds the adapter and leaves these two
        // visibilities as they are.
        if (FMSNotifications.getNotificationsList().isEmpty()) {
            listView.setVisibility(View.GONE);
            noNotificationsView.setVisibility(View.VISIBLE);
        }
        else {
            listView.setVisibility(View.VISIBLE);
            noNotificationsView.setVisibility(View.GONE);
            updateList(act);
        }
    }

    /**
     * Builds a new adapter over the current list on every call rather than updating the old one,
     * and hands it this fragment along with the context.
     */
    public void updateList(Context context) {
        FMSNotificationsDialogListAdapter notificationsListAdapter = new FMSNotificationsDialogListAdapter(context, this, FMSNotifications.getNotificationsList());
        listView.setAdapter(notificationsListAdapter);
    }

    @Override
    public void onChange(RealmResults<FMSNotificationMessage> results) {
        updateList(getFragmentActivity());
    }

    @Override
    public void dismiss(boolean animated, Runnable completion) {
        super.dismiss(animated, completion);
    }
}
