/*
 * Action bar entry that emails a contact at the user's default store. Subject and body come from
 * the item's JSON definition; on tap, the store's emailable departments are flattened into
 * contacts tagged with their department name. No store or no contacts leads to the choose-store
 * dialog, one contact opens the mail chooser directly, and several contacts are offered in a
 * bottom action sheet.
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

public class TPEmailItem extends TPActionBarItem implements View.OnClickListener {

    public static final String kSubject = "subject";
    public static final String kBody = "body";

    String subject;
    String body;

    @Override
    public int getTitleRes() {
        return R.string.tp_toolbar_item_title_email;
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_menu_email;
    }

    @Override
    public void fillSpecificKeys(JSONObject ai, JSONObject parentObj, TPLibrary library) {
        // Both keys are optional; a missing or JSON-null key leaves the field null, and any error
        // is swallowed, so the item keeps whatever fields were set before it.
        try {
            if (ai.has(kSubject) && !ai.isNull(kSubject)) {
                subject = ai.getString(kSubject);
            }

            if (ai.has(kBody) && !ai.isNull(kBody)) {
                body = ai.getString(kBody);
            }
        }
        catch(Exception e) {

        }
    }

    public String getSubject() {
        return subject;
    }

    public String getBody() {
        return body;
    }

    @Override
    public void onClick(View view) {
        logTelemetry();
        final Context context = view.getContext();
        // The store is looked up from the library's current default location id on every tap, so a
        // newly chosen store takes effect without rebuilding the item.
        TPStoreInformation info = TPStoreInformation.getStoreInformationByID(library.defaultLocationId());

        if(info != null) {
            ArrayList<EmailableStoreContact> contacts = new ArrayList<>();
            // For example, two emailable departments with one emailable contact each give two
            // entries, which leads to the action sheet with two department rows plus Cancel.
            for(TPStoreDepartment department : info.emailableDepartments()) {
                for(TPStoreContact contact : department.emailableContacts()) {
                    contacts.add(new EmailableStoreContact(contact, department.name()));
                }
            }
            int contactSize = contacts.size();
            if(contactSize > 0) {
                if(contactSize == 1) {
                    // Send email directly
                    sendEmail(context, contacts.get(0).contact());

                } else {
                    FMSAlertController controller = new FMSAlertController(context, null, "",
                            FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleBottomActionSheet);
                    // Each action captures its own contact, so tapping a department row mails that
                    // department's address.
                    for(EmailableStoreContact contact : contacts) {
                        String title = String.format(context.getString(R.string.tp_email_item_department_format),
                                contact.getDepartmentName());
                        controller.addAction(new FMSAlertAction(title,
                                FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault, (action) -> {
                            sendEmail(context, contact.contact());
                        }));
                    }
                    controller.addAction(new FMSAlertAction(R.string.fms_cancel,
                            FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel, null));
                    controller.show();
                }
            } else {
                showChooseDefaultStoreDialog(context);
            }
        } else {
            showChooseDefaultStoreDialog(context);
        }
    }

    private void sendEmail(Context context, String uriAddress) {
        // The contact string is appended to "mailto:" as is; ACTION_SENDTO limits the chooser to
        // apps that handle that scheme.
        final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + uriAddress));
        // Subject and body extras are added only when non-empty, so a blank JSON value sends no
        // extra at all.
        if(subject != null && !subject.isEmpty()) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if(body != null && !body.isEmpty()) {
            intent.putExtra(Intent.EXTRA_TEXT, body);
        }
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.tp_email_item_send_email)));
    }

    @Override
    public String itemType() { return EMAIL_TYPE; }

    /**
     * Copies name, address and kind from the wrapped contact and adds the department name used for
     * the action sheet title.
     */
    private static class EmailableStoreContact extends TPStoreContact {
        final String departmentName;

        public EmailableStoreContact(TPStoreContact contact, String departmentName) {
            super(contact.name(), contact.contact(), contact.kind());
            this.departmentName = departmentName;
        }

        public String getDepartmentName() {
            return departmentName;
        }
    }
}
