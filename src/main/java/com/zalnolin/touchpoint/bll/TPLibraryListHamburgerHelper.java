/*
 * Builds the right-hand drawer menu of section headers and action rows, routes taps on action
 * rows, and runs the change-password request against the server. getItems creates the rows and
 * also stores the five action titles in fields. setupList uses those fields, reached through
 * getAdapter, to match a tapped row's title back to its action. Taps are passed to the single host
 * given to the constructor, and the drawer then closes. Change password first opens an alert with
 * three fields, then posts the old and new passwords as JSON to the update-information endpoint
 * and reports progress, success or a failure message back to the same host.
 */
package com.zalnolin.touchpoint.bll;

import android.net.Uri;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.net.OkhttpClientServerFactory;
import com.zalnolin.fmslib.net.ResponseListener;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.fmslib.ui.FMSEditText;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.TouchpointControl;
import com.zalnolin.touchpoint.activity.TPMainActivity;
import com.zalnolin.touchpoint.authsession.TPAuthSession;
import com.zalnolin.touchpoint.controls.drawer.TPLibraryListHamburgerAdapter;
import com.zalnolin.touchpoint.controls.drawer.TPLibraryListHamburgerItem;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TPLibraryListHamburgerHelper {

    private final TPMainActivity activity;
    private final TPLibraryListHamburgerItemListener drawerHost;

    /**
     * These action titles are set only by getItems and stay null until it runs. Click handling
     * compares tapped row titles against them.
     */
    private String itemCodeTitle;
    private String termTitle;
    private String feedBackTitle;
    private String changePasTitle;
    private String logoutTitle;
    /**
     * Cached rows backing the adapter; a ListView position indexes straight into this list.
     */
    private List<TPLibraryListHamburgerItem> currentList;

    public interface AddLibraryListener {
        void onActivationCodeClick();
    }

    public interface ChangePasswordListener {
        void showProgress();
        void requestChangePasSuccess();
        void requestChangePasFail(String errorMessage);
    }

    public interface SendFeedbackListener {
        void onSendFeedBackClick();
    }

    public interface TermsOfUseListener {
        void onTermsClick();
    }

    public interface LogOutListener {
        void onLogOutClick();
    }

    /**
     * Joins all five callback groups so that one host object gets every drawer action and the
     * change-password progress and results.
     */
    public interface TPLibraryListHamburgerItemListener extends AddLibraryListener, ChangePasswordListener, SendFeedbackListener, TermsOfUseListener, LogOutListener {
    }

    public TPLibraryListHamburgerHelper(TPMainActivity activity, TPLibraryListHamburgerItemListener drawerHost) {
        this.activity = activity;
        this.drawerHost = drawerHost;
    }

    /**
     * Each call builds a fresh list and also overwrites the stored action titles with the current
     * string resources. Row order is header, item, repeated four times, then a blank header and
     * the logout row.
     */
    public List<TPLibraryListHamburgerItem> getItems() {
        List<TPLibraryListHamburgerItem> list = new ArrayList<TPLibraryListHamburgerItem>();
        list.add(new TPLibraryListHamburgerItem(activity.getString(R.string.drawer_right_add_lib_header), TPLibraryListHamburgerAdapter.ItemType.HEADER));
        itemCodeTitle = activity.getString(R.string.drawer_right_add_lib_item_code);
        list.add(new TPLibraryListHamburgerItem(itemCodeTitle, TPLibraryListHamburgerAdapter.ItemType.ITEM));
        list.add(new TPLibraryListHamburgerItem(activity.getString(R.string.drawer_right_my_account_header), TPLibraryListHamburgerAdapter.ItemType.HEADER));
        changePasTitle =  activity.getString(R.string.drawer_right_my_account_item_change_password);
        list.add(new TPLibraryListHamburgerItem(changePasTitle, TPLibraryListHamburgerAdapter.ItemType.ITEM));
        list.add(new TPLibraryListHamburgerItem(activity.getString(R.string.drawer_right_about_header), TPLibraryListHamburgerAdapter.ItemType.HEADER));
        termTitle = activity.getString(R.string.drawer_right_about_item_terms_of_use);
        list.add(new TPLibraryListHamburgerItem(termTitle, TPLibraryListHamburgerAdapter.ItemType.ITEM));
        list.add(new TPLibraryListHamburgerItem(activity.getString(R.string.drawer_right_feedback_header), TPLibraryListHamburgerAdapter.ItemType.HEADER));
        feedBackTitle =  activity.getString(R.string.drawer_right_feedback_item_send_feedback);
        list.add(new TPLibraryListHamburgerItem(feedBackTitle, TPLibraryListHamburgerAdapter.ItemType.ITEM));
        // Blank-title header used as a spacer before logout; its "" title matches none of the
        // stored action titles.
        list.add(new TPLibraryListHamburgerItem("", TPLibraryListHamburgerAdapter.ItemType.HEADER));
        logoutTitle =  activity.getString(R.string.drawer_right_logout);
        list.add(new TPLibraryListHamburgerItem(logoutTitle, TPLibraryListHamburgerAdapter.ItemType.LOGOUT));
        return list;
    }

    public TPLibraryListHamburgerAdapter getAdapter() {
        // Rebuilds the rows only when the cache is null or empty, so later adapters reuse the same
        // list and positions. A new adapter object is still returned on every call.
        if (currentList == null || currentList.size() <=0){
            currentList = getItems();
        }
        return new TPLibraryListHamburgerAdapter(this.activity, currentList);
    }

    public void setupList(ListView listView) {
        listView.setAdapter(getAdapter());
        listView.setOnItemClickListener((parent, view1, position, id) -> {
            // position indexes currentList, the same list handed to the adapter, so the tapped row
            // and this lookup agree.
            if(currentList!= null && currentList.get(position) != null){
                String title = currentList.get(position).getTitleText();
                boolean isActionItem = true;
                // Rows are matched by title string, not by position. If two action titles were
                // equal, the first branch would win.
                if(title.equals(itemCodeTitle)){
                    itemCodeClicked();
                }else if(title.equals(changePasTitle)){
                    changePassClicked();
                }else if(title.equals( termTitle )){
                    termsOfUseClicked();
                }else if(title.equals( feedBackTitle )){
                    sendFeedBackClicked();
                }else if(title.equals( logoutTitle )){
                    logoutClicked();
                }else{
                    isActionItem = false;
                }
                // Only action rows close the drawer; a row matching no action title leaves it
                // open.
                if(isActionItem) {
                    activity
                            .getDrawerLayout()
                            .closeDrawer(Gravity.RIGHT);

                }
            }

        });
    }

    private   void itemCodeClicked(){
        drawerHost.onActivationCodeClick();
    }

    private   void changePassClicked() {
        // Null arguments leave all three fields empty.
        changePassClicked(null, null, null);
    }


    private   void changePassClicked(String lastOldPassword, String lastNewPassword, String lastConfirmPassword)
    {
        View changePasView = LayoutInflater.from(activity).inflate(R.layout.drawer_right_change_pas_alert, null, false);
        final FMSEditText edtOldPas = (FMSEditText) changePasView.findViewById(R.id.edtOldPas);
        final FMSEditText edtNewPas = (FMSEditText) changePasView.findViewById(R.id.edtNewPas);
        final FMSEditText edtNewPasConfirm = (FMSEditText) changePasView.findViewById(R.id.edtConfirmPas);

        //restore data fill
        if (lastOldPassword != null){ edtOldPas.setText(lastOldPassword); }
        if (lastNewPassword != null){ edtNewPas.setText(lastNewPassword); }
        if (lastConfirmPassword != null){ edtNewPasConfirm.setText(lastConfirmPassword); }

        final FMSAlertController changePasAlert = new FMSAlertController(
                activity,
                R.string.change_pas_alert_title,
                R.string.change_pas_alert_message,
                changePasView,
                FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert
        );

        changePasAlert.addAction(new FMSAlertAction(
                R.string.fms_cancel,
                FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel,
                null
        ));

        // The change action passes both passwords to changePassword only when both Editables are
        // non-null. showProgress is called first, so the host must clear the progress in
        // requestChangePasSuccess or requestChangePasFail.
        final FMSAlertAction changeAction = new FMSAlertAction(
                R.string.change_pas_alert_change_button,
                FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDestructive,
                action -> {
                    Editable newPasEdittable = edtNewPas.getText();
                    Editable oldPassEdittable = edtOldPas.getText();
                    // The confirm field is not checked here; only the text watcher's enable rule
                    // keeps a mismatched confirmation from reaching this point.
                    if (newPasEdittable != null && oldPassEdittable != null) {
                        String newPas = newPasEdittable.toString();
                        String oldPas = oldPassEdittable.toString();
                        drawerHost.showProgress();
                        changePassword(oldPas, newPas);
                    }
                }
        );

        // Starts disabled; only the text watcher below can turn it on.
        changeAction.setEnabled(false);

        TextWatcher textChangeWatch = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Editable oldPass = edtOldPas.getText();
                Editable newPass = edtNewPas.getText();
                Editable newPassConfirm = edtNewPasConfirm.getText();
                // Example: old "a", new "b", confirm "b" enables the action. New "a" (same as old)
                // or confirm "bc" disables it. isEmpty is true for both null and zero length.
                changeAction.setEnabled(
                        !TextUtils.isEmpty(oldPass)
                                &&  !TextUtils.isEmpty(newPass)
                                &&  TextUtils.equals(newPass, newPassConfirm)
                                &&  !TextUtils.equals(newPass, oldPass)
                );
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        // The same watcher sits on all three fields, so an edit in any of them re-checks the whole
        // rule.
        edtOldPas.addTextChangedListener(textChangeWatch);
        edtNewPas.addTextChangedListener(textChangeWatch);
        edtNewPasConfirm.addTextChangedListener(textChangeWatch);

        changePasAlert.addAction(changeAction);
        changePasAlert.show();
    }

    private   void termsOfUseClicked(){
        drawerHost.onTermsClick();
    }

    private   void sendFeedBackClicked(){
        drawerHost.onSendFeedBackClick();
    }

    private   void logoutClicked(){
        drawerHost.onLogOutClick();
    }

    private  void changePassword(String oldPassword, String newPassword){
        // When offline, no request is built and the host gets the connection error string right
        // away.
        if(FMSUtils.isOnline()){
            final OkhttpClientServerFactory requestBuilder = new OkhttpClientServerFactory();
            final Request request = initPostRequestForChangePass(TouchpointControl.touchpointControl().getBaseURL(), oldPassword, newPassword);
            requestBuilder.sendRequest(request, new ResponseListener() {
                @Override
                public void onResponseReceivedSuccess(InputStream inputStream) {
                    // The body is expected as {"success":true} or
                    // {"success":false,"error":{"details":"..."}}.
                    String result = FMSUtils.stringFromInputStream(inputStream);
                    try {
                        JSONObject json = new JSONObject(result);
                        boolean success = json.getBoolean("success");
                        if (success) {
                            drawerHost.requestChangePasSuccess();
                        } else {
                            JSONObject error = json.getJSONObject("error");
                            // A missing or empty details string falls back to "Bad request".
                            String errorMessage = error.optString("details", "");
                            if(TextUtils.isEmpty(errorMessage)) {
                                errorMessage = "Bad request";
                            }
                            drawerHost.requestChangePasFail(errorMessage);
                        }
                    } catch (Throwable error) {
                        error.printStackTrace();
                        drawerHost.requestChangePasFail("Bad request");
                    }
                }

                @Override
                public void onResponseReceivedError(String errorMessage) {
                    // Transport-level failures pass the listener's message to the host unchanged.
                    drawerHost.requestChangePasFail(errorMessage);
                }
            });
        }else{
            drawerHost.requestChangePasFail( activity.getString(R.string.error_connection));
        }
    }

    private Request initPostRequestForChangePass(Uri base, String oldPass, String newPass) {
        // Appends "update-information" as a new path segment after the base URL's existing path.
        Uri tmp = Uri.withAppendedPath(base, "update-information");
        Request.Builder request = new Request.Builder()
                .url(tmp.toString())
                .header("Accept","application/json")
                .addHeader("Content-Type", "application/json; " + "charset=UTF-8")
                .addHeader("CONNECTION", "keep-alive")
                .addHeader("X-Accept", "application/json");

        try {
            JSONObject jsonObj = new JSONObject();
            // The body carries the signed-in user's identifier, the device subscription id, and
            // both passwords as plain JSON string fields.
            String device_id = FMSDevice.getSubscriptionId();
            jsonObj.put("identifier", TPAuthSession.getInstance().getUser().getIdentifier());
            jsonObj.put("deviceid", device_id);
            jsonObj.put("newPassword", newPass);
            jsonObj.put("oldPassword", oldPass);

            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObj.toString());
            request.post(body);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return request.build();
    }
}
