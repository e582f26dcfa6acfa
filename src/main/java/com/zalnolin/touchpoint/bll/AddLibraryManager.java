package com.zalnolin.touchpoint.bll;

import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonResponsePayload;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.TPActivateCodeResponseListener;
import com.zalnolin.touchpoint.activity.TPMainActivity;
import com.zalnolin.touchpoint.net.TPActivateCodeRequest;
import com.zalnolin.touchpoint.net.TPActivateCodeResponse;

/**
 * Adds a library to the user's list: asks for a library code with the activity's code dialog and
 * sends it to the server's activatecode endpoint. The callback is called on a background thread.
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
        activity.showActivateCodeAlert(title, activity.getString(R.string.tp_activation_code_alert_message), this);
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
