/*
 * Walks the user through each signature field of a form in one dialog, one field at a time, and
 * saves each drawn signature as a PNG in a signatures folder under the given path. The constructor
 * builds and sizes the dialog and wires its buttons, and showDialogGatherSignature then opens it.
 * Each button advances the shared index currentSignature. configureControls then relabels the
 * dialog for the new field, and finishIfDone hands the map of field id to file path to the
 * listener once the index passes the last field.
 */
package com.zalnolin.touchpoint.controls.forms;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.model.form.FormField;
import com.zalnolin.touchpoint.model.form.TPFormDescription;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class SignatureEntryViewController {
    private final iOnSignatureGathered callBackListener;
    private final Dialog dialog;
    private SignatureGatherView sigGatherView;
    private final File signatureWorkFolder;

    private FMSTextView signatureLabel;
    private FMSTextView nextButton;
    private FMSTextView skipAllButton;

    private FormField currentSignatureField;
    int currentSignature = 0;
    private final HashMap<String, String> gatheredSignatures;
    private final ArrayList<FormField> requiredSignatures;

    public SignatureEntryViewController(Context context, TPFormDescription formDescription,
                                        String filePath, final iOnSignatureGathered callBackListener) {
        this.callBackListener = callBackListener;
        // If this folder cannot be created, later saves fail and those signatures are left out of
        // the map.
        signatureWorkFolder = new File(filePath + "/signatures");
        if (!signatureWorkFolder.exists()) {
            signatureWorkFolder.mkdir();
        }
        gatheredSignatures = new HashMap<>();
        // This list sets the order and number of fields walked through.
        requiredSignatures = formDescription.getSignatureFields();

        // Left null when the form has no signature fields; setupLayout then uses the default height.
        if (currentSignature < requiredSignatures.size()) {
            currentSignatureField = requiredSignatures.get(currentSignature);
        }

        dialog = new Dialog(context);
        setupLayout(context, dialog);
    }

    public void showDialogGatherSignature() {
        // With no signature fields the dialog is never shown and the listener is not called.
        if (requiredSignatures.size() > 0) {
            configureControls();
            dialog.show();
        } else {
            dialog.dismiss();
        }
    }

    private void setupLayout(Context context, Dialog diag) {
        //prepare dialog
        diag.requestWindowFeature(Window.FEATURE_NO_TITLE);
        diag.setContentView(R.layout.embedded_gathersignature_layout);
        diag.setCancelable(true);
        diag.setCanceledOnTouchOutside(true);

        //Calculate 65% size of the device
        int width;
        // The context must be an Activity, since the cast below throws otherwise.
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay()
                .getMetrics(metrics);
        // Uses the shorter screen side. For example, a 1600x2560 tablet gives a 1040 by 1352
        // dialog, and a 1080x1920 phone gives 1080 by 1404.
        int dimension = Math.min(metrics.widthPixels, metrics.heightPixels);
        if (!FMSDevice.isPhone()) {
            width = (int) (dimension * 0.65f);
        } else {
            width = dimension;
        }

        // set dialogue params
        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
        Window window = diag.getWindow();
        if (window != null) {
            wmlp.copyFrom(window.getAttributes());
            wmlp.width = width;
            wmlp.height = (int) (width + (width * 0.3f));
            wmlp.gravity = Gravity.CENTER;
            window.setAttributes(wmlp);
        }

        // Overrides the setting made above, so touches outside no longer close the dialog; the
        // back key still cancels it, since cancelable stays true, and then the listener is not
        // called.
        diag.setCanceledOnTouchOutside(false);

        //get labels, buttons
        signatureLabel = diag.findViewById(R.id.embedded_field_label);
        nextButton = diag.findViewById(R.id.embedded_field_Done);
        FMSTextView skipButton = diag.findViewById(R.id.embedded_field_skip);
        skipAllButton = diag.findViewById(R.id.embedded_field_skip_All);
        FMSTextView clearButton = diag.findViewById(R.id.embedded_field_clear);
        sigGatherView = diag.findViewById(R.id.embedded_gather_view);

        // Customize signature height here to keep the field's aspect ratio.
        sigGatherView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        float heightCalculated;
        try {
            // The height follows the first field's height-to-width ratio and is set once here, so
            // later fields keep it; for example, a measured width of 600 and a field of 50 by 200
            // give 150.
            heightCalculated = sigGatherView.getMeasuredWidth() * Float.parseFloat(currentSignatureField.getPosition().getHeight()) / Float.parseFloat(currentSignatureField.getPosition().getWidth());
        } catch (NumberFormatException | NullPointerException e) {
            e.printStackTrace();
            // A missing field, a null position or a non-numeric size falls back to 88 px.
            heightCalculated = 88;
        }
        // Never below 88 px; for example, a computed 40 becomes 88.
        int desiredHeight = (int) Math.max(heightCalculated, 88);
        ViewGroup.LayoutParams params = sigGatherView.getLayoutParams();
        params.height = desiredHeight;

        //button listeners
        clearButton.setOnClickListener(v -> {
            sigGatherView.clearSignature();
            configureControls();
        });
        // Jumps the index past the end, so finishIfDone fires at once with whatever was gathered
        // so far.
        skipAllButton.setOnClickListener(v -> {
            skipAllSignatures();
            configureControls();
            finishIfDone();
        });
        skipButton.setOnClickListener(v -> {
            skipSignature();
            sigGatherView.clearSignature();
            configureControls();
            finishIfDone();
        });
        nextButton.setOnClickListener(v -> {
            // The button does nothing until something is drawn, so an empty field can only be
            // skipped.
            if (!sigGatherView.isEmpty()) {
                nextSignature();
                sigGatherView.clearSignature();
                configureControls();
                finishIfDone();
            }
        });
    }

    /**
     * Once every field has been signed or skipped, hands the signatures over and closes.
     */
    private void finishIfDone() {
        if (currentSignature >= requiredSignatures.size()) {
            callBackListener.onActionSignatureGathered(gatheredSignatures);
            dialog.dismiss();
        }
    }

    /**
     * Configure the controls
     */
    private void configureControls() {
        if (currentSignature < requiredSignatures.size()) {
            currentSignatureField = requiredSignatures.get(currentSignature);
            // On the last field the skip-all button is hidden and Next becomes Done; this cannot
            // revert, because the index only grows.
            if (currentSignature == requiredSignatures.size() - 1) {
                skipAllButton.setVisibility(View.GONE);
                nextButton.setText(R.string.embedded_btn_done);
            }
            // For example, the second of three fields labelled Client reads "Client (2/3)".
            signatureLabel.setText(currentSignatureField.getLabel() + " (" +
                    (currentSignature + 1) + "/" + requiredSignatures.size() + ")");
        }
    }

    private void nextSignature() {
        // Files are named page_id.png, so two fields with the same page and id write to one file.
        String filePath = signatureWorkFolder + "/" + currentSignatureField.getPage() + "_" +
                currentSignatureField.getId() + ".png";

        // A signature whose file could not be written is left out, as a skipped one is.
        if (sigGatherView.collectSignature(filePath)) {
            gatheredSignatures.put(currentSignatureField.getId(), filePath);
        }

        // The index advances whether or not the save worked.
        currentSignature++;
    }

    private void skipAllSignatures() {
        currentSignature = requiredSignatures.size();
    }

    private void skipSignature() {
        currentSignature++;
    }
}
