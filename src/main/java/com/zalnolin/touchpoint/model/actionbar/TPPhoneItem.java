/*
 * Adds a toolbar entry that phones the library's default store. onClick looks up the store by the
 * library's default location ID. If no store is found, or it has no callable departments, a dialog
 * asks the user to choose a default store. When there is exactly one department with exactly one
 * callable contact, that number is dialed directly. Otherwise every callable contact is listed in
 * a bottom action sheet, labelled with its department.
 */
package com.zalnolin.touchpoint.model.actionbar;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.model.TPLibrary;
import com.zalnolin.touchpoint.model.actionbar.locations.TPStoreContact;
import com.zalnolin.touchpoint.model.actionbar.locations.TPStoreDepartment;
import com.zalnolin.touchpoint.model.actionbar.locations.TPStoreInformation;

import java.util.ArrayList;

import org.json.JSONObject;

public class TPPhoneItem extends TPActionBarItem implements View.OnClickListener {
    @Override
    public int getTitleRes() {
        return R.string.tp_toolbar_item_title_phone;
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_menu_phone;
    }

    @Override
    public void onClick(View view) {
        logTelemetry();
        Context ctx = view.getContext();

        // A null result means no store data matches the default location ID, for example when no
        // default has been chosen yet.
        TPStoreInformation theStore = TPStoreInformation.getStoreInformationByID(library.defaultLocationId());
        if (theStore == null) {
            showChooseDefaultStoreDialog(ctx);
        } else {
            ArrayList<TPStoreDepartment> departments = theStore.callableDepartments();
            int numberOfDepartments = departments.size();

            if (numberOfDepartments > 0) {

                // Dialing directly needs one callable department with one callable contact; one
                // department with two contacts still goes to the list.
                if (numberOfDepartments == 1) {
                    TPStoreDepartment department = departments.get(0);
                    if (department.callableContacts().size() == 1) {
                        callIntentToCall(department.callableContacts().get(0).contact(), ctx);
                        return;
                    }
                }

                // The full department list is passed, but the sheet only shows contacts from
                // callableContacts(), so departments with none add no rows.
                showListCallableContacts(theStore.getDepartments(), ctx);

            } else {
                showChooseDefaultStoreDialog(ctx);
            }
        }
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in rather than placing the call. Nothing
     * happens if no app can handle a tel: URI.
     */
    private void callIntentToCall(final String phoneNumber, final Context ctx) {
        // call with an intent
        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        callIntent.setData(Uri.parse("tel:" + phoneNumber));

        // verify the intent will resolve to at least one activity
        if (callIntent.resolveActivity(ctx.getPackageManager()) != null) {
            ctx.startActivity(callIntent);
        }
    }

    private void showListCallableContacts(ArrayList<TPStoreDepartment> departments, final Context ctx) {
        FMSAlertController dc = new FMSAlertController(ctx,
                null,
                "", FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleBottomActionSheet);

        // Contacts are flattened in department order so each row can show its own department name.
        ArrayList<CallableStoreContact> contacts = new ArrayList<>();
        for(TPStoreDepartment dept : departments) {
            for(TPStoreContact contact : dept.callableContacts()) {
                contacts.add(new CallableStoreContact(contact, dept.name()));
            }
        }

        for (final CallableStoreContact csc : contacts) {
            // The label shows only the department name, so two contacts in the same department get
            // identical labels.
            String actionLabel = String.format(ctx.getString(R.string.tp_phone_item_department_format), csc.getDepartmentName());

            FMSAlertAction action = new FMSAlertAction(actionLabel,
                    FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault,
                    (a) -> callIntentToCall(csc.contact(), ctx));
            dc.addAction(action);
        }

        // A cancel action with a null handler closes the sheet without dialing.
        FMSAlertAction action = new FMSAlertAction(R.string.fms_cancel,
                FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel,
                null);
        dc.addAction(action);
        dc.show();
    }

    @Override
    public void fillSpecificKeys(JSONObject obj, JSONObject assetSizes, TPLibrary library) {
    }

    @Override
    public String itemType() {
        return "phone";
    }

    /**
     * Copies name, contact and kind from the parent contact and adds the name of the department it
     * came from.
     */
    static private class CallableStoreContact extends TPStoreContact {
        final String departmentName;

        public CallableStoreContact(TPStoreContact parent, String deptName) {
            super(parent.name(), parent.contact(), parent.kind());
            departmentName = deptName;
        }

        public String getDepartmentName() {
            return departmentName;
        }


    }
}
