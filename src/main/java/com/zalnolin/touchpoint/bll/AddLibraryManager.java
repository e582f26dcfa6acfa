package com.zalnolin.touchpoint.bll;

import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonResponsePayload;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.fmslib.ui.FMSEditText;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.TPActivateCodeResponseListener;
import com.zalnolin.touchpoint.activity.TPMainActivity;
import com.zalnolin.touchpoint.net.TPActivateCodeRequest;
import com.zalnolin.touchpoint.net.TPActivateCodeResponse;
import com.zalnolin.touchpoint.net.TPProtocol;

/**
 * Adds a library to the user's list: asks for a library code and sends it to the server's
 * activatecode endpoint. The callback is called on a background thread.
 */
public class AddLibraryManager implements TPActivateCodeResponseListener {

    public interface LibraryCallback {
        void onAddResponseSuccess();

        void onAddResponseFail();
    }

    private final TPMainActivity activity;
    private final LibraryCallback callback;

    public AddLibraryManager(TPMainActivity activity, LibraryCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void showAlertOnAddLibrary() {
        showCodeAlert(activity.getString(R.string.drawer_right_add_lib_header));
    }

    public void showActivationCodeAlert() {
        showCodeAlert(activity.getString(R.string.tp_activation_code_alert_title));
    }

    private void showCodeAlert(String title) {
        View contentView = activity.getLayoutInflater().inflate(R.layout.tp_activation_code_edit_layout, null, false);
        final FMSEditText editText = contentView.findViewById(R.id.editText);
        editText.setFilters(new InputFilter[]{new InputFilter.AllCaps()});

        FMSAlertController alert = new FMSAlertController(activity, title,
                activity.getString(R.string.tp_activation_code_alert_message), contentView,
                FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
        alert.addAction(new FMSAlertAction(R.string.fms_cancel,
                FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel, null));
        final FMSAlertAction addAction = new FMSAlertAction(R.string.tp_activation_code_alert_add,
                FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault,
                action -> {
                    Editable editable = editText.getText();
                    String code = editable == null ? "" : editable.toString().replaceAll("\\s+", "");
                    TPProtocol.sendActivateCodeRequest(new TPActivateCodeRequest(code), this);
                });
        addAction.setEnabled(false);
        alert.addAction(addAction);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                addAction.setEnabled(!TextUtils.isEmpty(editText.getText()));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        alert.show();
    }

    @Override
    public void activateCodeWasSuccessful(TPActivateCodeRequest request, TPActivateCodeResponse response) {
        callback.onAddResponseSuccess();
    }

    @Override
    public void activateCodeDidFail(TPActivateCodeRequest request, FMSWebserviceCommonResponsePayload errorPayload) {
        callback.onAddResponseFail();
    }
}
