/*
 * Shows the libraries available to the signed-in user as a vertical list, and hosts a right-side
 * hamburger drawer for account actions. onViewCreated builds the list helper, the add-library
 * manager, the drawer list and two activity indicators. Each time the view appears with a valid
 * session user, the helper fetches the list and reports back through onStartFetching,
 * onListFetching and onErrorFromFetching. The fetched JSON is parsed and ordered into
 * TPLibraryListItem rows and shown through a fresh adapter. Row taps push or present other
 * fragments. Drawer actions route to the add-library manager, the terms browser or the activity's
 * logout, and add or change-password results come back through callbacks that switch to the UI
 * thread.
 */
package com.zalnolin.touchpoint.fragments;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.zalnolin.fmslib.ui.FMSActivityIndicator;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSNavigationController;
import com.zalnolin.fmslib.ui.FMSNavigationItem;
import com.zalnolin.fmslib.ui.FMSSimpleWebBrowser;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.activity.TPMainActivity;
import com.zalnolin.touchpoint.authsession.TPAuthSession;
import com.zalnolin.touchpoint.bll.AddLibraryManager;
import com.zalnolin.touchpoint.bll.TPLibraryListHamburgerHelper;
import com.zalnolin.touchpoint.controls.BottomSpaceItemDecorator;
import com.zalnolin.touchpoint.controls.TPLibraryListAdapter;
import com.zalnolin.touchpoint.model.TP;
import com.zalnolin.touchpoint.model.TPLibraryListHelper;
import com.zalnolin.touchpoint.model.TPLibraryListItem;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment which displays the list of libraries.
 */
public class TPLibraryListFragment extends TPFragment implements
        TPLibraryListAdapter.LibraryClickListener, TPLibraryListHelper.LibraryListCallbacks,
        AddLibraryManager.LibraryCallback,
        TPLibraryListHamburgerHelper.TPLibraryListHamburgerItemListener {
    
    private RecyclerView recyclerView;
    /**
     * Created in onViewCreated only when the activity is present; viewDidAppear and
     * onAddResponseSuccess call it without a null check.
     */
    public TPLibraryListHelper helper;
    private View rootView;
    /**
     * Shown and dismissed around list fetches; progressDialog is the separate indicator used by
     * showProgress and the change-password results.
     */
    private FMSActivityIndicator activityIndicator;
    /**
     * Drawer content built once per view and handed to the activity's shared drawer each time the
     * hamburger button is tapped.
     */
    private ListView drawerView;
    public AddLibraryManager addLibraryManager;
    private String authToken;
    private FMSActivityIndicator progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Not attached here (false) because the fragment framework attaches the returned view;
        // onViewCreated finds the RecyclerView through rootView.
        rootView = inflater.inflate(R.layout.tplibrary_list_fragment,
                container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view,
                              Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final TPMainActivity activity =
                (TPMainActivity) getLifecycleActivity();
        if (activity != null) {
            LayoutInflater layoutInflater = LayoutInflater.from(activity);
            // Inflated with the drawer layout as parent only so layout params resolve; it is not
            // added to it until setDrawerView runs.
            this.drawerView = (ListView)layoutInflater.inflate(
                    R.layout.tp_library_list_hamburger,
                    activity.getDrawerLayout(), false);
            // Any Throwable from building the manager or the drawer list is only printed, so the
            // helper and the indicator below are still created.
            try {
                addLibraryManager = new AddLibraryManager(activity, this);
                new TPLibraryListHamburgerHelper(activity, this).setupList(drawerView);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            this.helper = new TPLibraryListHelper(activity, this);
            activityIndicator = new FMSActivityIndicator(activity);
        }
        progressDialog = new FMSActivityIndicator(activity,
                getString(R.string.dialog_loading), null);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerViewTpLibrary);
        // The toolbar is hidden while this fragment's view exists; onDestroyView shows it again.
        if (getNavigationController() != null) {
            getNavigationController().setToolbarHidden(true);
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(getLifecycleActivity(), RecyclerView.VERTICAL, false));
        recyclerView.addItemDecoration(new BottomSpaceItemDecorator(30));
        initTitleBar();
    }

    @Override
    public void viewDidAppear(boolean animated) {
        super.viewDidAppear(animated);
        // Every appearance with a valid user triggers a new fetch, so returning to this screen
        // refreshes the list.
        if (TPAuthSession.getInstance().getUser().isValid()) {
            helper.fetchLibraryList();
        }
    }

    /**
     * Expects an object with "success" true, an optional "sort-order" array of library ids and a
     * "libraries" object keyed by id. An empty or unparseable string, or success missing or false,
     * yields an empty list rather than null.
     */
    private List<TPLibraryListItem> getLibrariesListFromJson(String result) {
        List<TPLibraryListItem> list = new ArrayList<>();
        if (!TextUtils.isEmpty(result)) {
            Map<String, Integer> sortMap = new HashMap<>();
            JSONObject object = null;
            try {
                object = new JSONObject(result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (object != null) {
                if (object.optBoolean("success", false)) {
                    try {
                        JSONArray jsonArray = object.optJSONArray("sort-order");
                        if (jsonArray != null) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                // A duplicated id keeps its last index because put overwrites the
                                // earlier one.
                                String key = jsonArray.getString(i);
                                sortMap.put(key, i);
                            }
                        }
                        JSONObject jsonObject = object.optJSONObject("libraries");
                        if (jsonObject != null) {
                            Iterator<String> keys = jsonObject.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                if (key != null) {
                                    JSONObject json_data = jsonObject.getJSONObject(key);
                                    TPLibraryListItem model = new Gson().fromJson(json_data.toString(),
                                            TPLibraryListItem.class);
                                    // The map key becomes the id after Gson runs, so it replaces
                                    // any id parsed from the entry's body and is what the sort
                                    // looks up.
                                    model.setId(key);
                                    list.add(model);
                                }
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Order by position in "sort-order"; unlisted libraries count as position 0
            Collections.sort(list, (libraryListItem, t1) ->
            {
                Integer value1 = sortMap.get(libraryListItem.getId());
                if(value1 == null)
                {
                    value1 = 0;
                }

                Integer value2 = sortMap.get(t1.getId());
                if(value2 == null)
                {
                    value2 = 0;
                }
                return value1 - value2;
            });
        }

        return list;
    }

    /**
     * Puts the banner logo, with a 20-pixel left margin and full bar height, as the only left item
     * of this fragment's navigation item; nothing happens once detached.
     */
    private void initTitleBar() {
        final TPMainActivity activity =
                (TPMainActivity) getLifecycleActivity();
        if (activity == null) return;
        final FMSNavigationItem item = getNavigationItem();
        ImageView imageView = new ImageView(activity);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.setMargins(20, 0, 0, 0);
        imageView.setLayoutParams(layoutParams);
        imageView.setAdjustViewBounds(true);
        imageView.setImageResource(R.drawable.library_list_banner_logo);
        List<FMSBarButtonItem> items = new ArrayList<>();
        items.add(new FMSBarButtonItem(getLifecycleActivity(), imageView));
        item.setLeftItems(items);
    }

    @Override
    public void onStartFetching() {
        activityIndicator.show();
    }

    @Override
    public void onListFetching(String result) {
        // Dismissed before the visibility check so the indicator is cleared even when the result
        // is dropped.
        activityIndicator.dismiss();
        FMSNavigationController navigationController = getNavigationController();
        // Results arriving after another fragment has become visible are ignored, and the
        // RecyclerView keeps its previous adapter.
        if (navigationController == null
                || navigationController.getVisibleFragment() != this) {
            return;
        }
        getLibrariesListFromJson(result);

        List<TPLibraryListItem> listItems = getLibrariesListFromJson(result);

        // A new adapter replaces the old one on every fetch; Glide is tied to this fragment's
        // lifecycle for the row images.
        TPLibraryListAdapter adapter = new TPLibraryListAdapter(Glide.with(this), this);
        adapter.setSourceList(listItems);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onErrorFromFetching(String errorMessage) {
        activityIndicator.dismiss();
    }

    @Override
    public void onLibraryAddClick() {
        addLibraryManager.showAlertOnAddLibrary();
    }

    @Override
    public void onLibraryClick(TPLibraryListItem item) {
        TPMainActivity mainActivity =
                (TPMainActivity) getLifecycleActivity();
        if(mainActivity != null) {
            // This fragment's own arguments Bundle, if any, is reused, so its entries travel with
            // the added "UniqueID" and "baseUrl" to the library fragment.
            Bundle arguments = getArguments();
            if (arguments == null) {
                arguments = new Bundle();
            }

            String libraryId = item.getId();
            arguments.putString("UniqueID", libraryId);
            // The server URL is derived from the library id by TP, and the library fragment
            // receives it as a string.
            arguments.putString("baseUrl", TP.getServerUrlForLibraryIdentifier(libraryId).toString());
            TPStandardLibraryFragment libraryFragment = new TPStandardLibraryFragment();
            libraryFragment.setArguments(arguments);
            mainActivity.showNextFragment(libraryFragment);
        }
    }
    @Override
    public void onDestroyView() {
        // Undoes the setToolbarHidden(true) from onViewCreated before the view goes away.
        FMSNavigationController navigationController = getNavigationController();
        if (navigationController != null) {
            navigationController.setToolbarHidden(false);
        }
        super.onDestroyView();
    }

    @Override
    public void onLibraryInfoClick(TPLibraryListItem item) {
        // Shown modally through present, unlike onLibraryClick, which pushes onto the navigation
        // stack.
        TPLibraryDetailsFragment fragment = TPLibraryDetailsFragment.getInstance(item);
        present(fragment, true, null);
    }

    @Override
    protected List<FMSBarButtonItem> getRightItems() {
        // Returns an empty list when detached, so no hamburger button appears in that case.
        ArrayList<FMSBarButtonItem> items = new ArrayList<>();
        Drawable drawable = getResources()
                .getDrawable(com.zalnolin.fmslib.R.drawable.fms_hamburger);
        FragmentActivity act = getLifecycleActivity();
        if (act != null) {
            FMSBarButtonItem hamburgerItem =
                    new FMSBarButtonItem(act, drawable,
                            new FMSDebouncingOnClickListener() {
                        @Override
                        public void doClick(View v) {
                            TPMainActivity activity =
                                    (TPMainActivity) getLifecycleActivity();
                            if (activity != null) {
                                DrawerLayout drawerLayout = activity.getDrawerLayout();
                                if (drawerLayout != null) {
                                    // The drawer is owned by the activity and may hold another
                                    // screen's view, so this fragment's list is set each time
                                    // before opening it.
                                    activity.setDrawerView(drawerView);
                                    drawerLayout.openDrawer(Gravity.RIGHT);
                                }
                            }
                        }
            });
            items.add(hamburgerItem);
        }
        return items;
    }

    private void initDrawer(){

    }

    @Override
    public void showProgress() {
        progressDialog.show();
    }

    @Override
    public void requestChangePasSuccess() {
        final Activity activity = getLifecycleActivity();
        if (activity == null) {
            return;
        }
        // Result callbacks may arrive off the main thread, so dismissing the dialog and showing
        // the alert are posted to the UI thread; a detached fragment drops the result.
        activity.runOnUiThread(() -> {
            progressDialog.dismiss();
            showChangePassResultAlert(getString(R.string.change_pas_alert_success));
        });
    }

    @Override
    public void requestChangePasFail(String message) {
        final Activity activity = getLifecycleActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            progressDialog.dismiss();
            showChangePassResultAlert(message);
        });
    }

    private void showChangePassResultAlert(String message) {
        final FragmentActivity activity = getLifecycleActivity();
        if (activity == null) {
            return;
        }
        // Title is null, so the alert shows only the message with a single OK action that has no
        // handler.
        FMSAlertController changePassAlertController = (new FMSAlertController(activity,
                null, message, FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert));
        changePassAlertController.addAction(new FMSAlertAction(R.string.fms_ok,
                FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault, null));
        changePassAlertController.show();
    }

    @Override
    public void onAddResponseSuccess() {
        final TPMainActivity activity = (TPMainActivity) this.getLifecycleActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            DrawerLayout drawerLayout = activity.getDrawerLayout();
            // Closing is guarded so a drawer that is already closed is left alone.
            if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                drawerLayout.closeDrawer(Gravity.RIGHT);
            }
            // The helper's static cache is cleared before fetching again, so the refreshed list
            // comes from a new request.
            TPLibraryListHelper.clearCache();
            helper.fetchLibraryList();
        });
    }

    @Override
    public void onAddResponseFail() {
        final TPMainActivity activity = (TPMainActivity) this.getLifecycleActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            DrawerLayout drawerLayout = activity.getDrawerLayout();
            if(drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                drawerLayout.closeDrawer(Gravity.RIGHT);
            }
            // The failure message is a fixed English string, not a string resource.
            Toast.makeText(activity, "Something went wrong. Try again later", Toast.LENGTH_SHORT).show();
        });
    }

    @Override
    public void onActivationCodeClick() {
        addLibraryManager.showActivationCodeAlert();
    }

    @Override
    public void onSendFeedBackClick() {

    }

    @Override
    public void onTermsClick() {
        FMSSimpleWebBrowser browser = new FMSSimpleWebBrowser();
        Bundle bundle = new Bundle();
        // FMSSimpleWebBrowser reads the page address and title from these "url" and "title"
        // argument keys.
        bundle.putString("url", getString(R.string.tp_terms_of_service_url));
        bundle.putString("title", getString(R.string.tp_tos_title));
        browser.setArguments(bundle);
        this.present(browser, true, null);
    }

    @Override
    public void onLogOutClick() {
        final TPMainActivity activity = (TPMainActivity) getLifecycleActivity();
        if(activity == null)
            return;
        // Logout is delegated entirely to the activity; nothing in this fragment is reset first.
        activity.onLogOutClick();
    }
}
