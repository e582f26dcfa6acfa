/*
 * A title-less dialog fragment with email and extra-reasons fields plus Send and Cancel buttons.
 * Results go to the host activity, and only when it implements FeedBackFormDialogFragmentListener.
 * isCanceled records whether a cancel still has to be reported: both buttons clear it before
 * dismissing, and onDestroy reports a cancel if it is still set. The feedback type picks the
 * header icon, applied at once if the view exists, otherwise in onViewCreated.
 */
package com.zalnolin.fmslib.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.zalnolin.fmslib.R;
import com.zalnolin.fmslib.net.feedback.FMSFeedback;

public class FMSEnterFeedbackDialogFragment extends DialogFragment {

    public enum FeedbackType {
        neutral,
        negative
    }

    public interface FeedBackFormDialogFragmentListener {
        void onFeedbackFormCanceled();

        void onFeedBackFormSend(FMSFeedback fmsFeedback);
    }

    /**
     * Stays true until Send succeeds or Cancel is tapped, so leaving the dialog any other way
     * reports a cancel in onDestroy.
     */
    protected boolean isCanceled = true;
    /**
     * Guards setFeedbackType so the icon is only looked up after onViewCreated.
     */
    protected boolean viewWasCreated = false;
    /**
     * Stored even before the view exists and reapplied at the end of onViewCreated.
     */
    protected FeedbackType feedbackType = FeedbackType.negative;

    protected void setFeedbackType(View view, FeedbackType feedbackType) {
        this.feedbackType = feedbackType;
        if(viewWasCreated && view != null) {
            ImageView icon = view.findViewById(R.id.icon);
            if (icon != null) {
                if (feedbackType == FeedbackType.negative) {
                    icon.setImageResource(R.drawable.prompt_img_big_sad);
                } else {
                    icon.setImageResource(R.drawable.prompt_img_big_not_so_happy);
                }
            }
        }
    }

    /**
     * Before the view is created getView() is null, so only the type is stored.
     */
    public void setFeedbackType(FeedbackType feedbackType) {
        setFeedbackType(getView(), feedbackType);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Removes the title bar; the window feature has to be requested before the dialog's
        // content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onDestroy() {
        // Reports a cancel only if neither Send nor Cancel cleared isCanceled and the activity is a listener.
        if(isCanceled && getActivity() != null && getActivity() instanceof FeedBackFormDialogFragmentListener) {
            ((FeedBackFormDialogFragmentListener) getActivity()).onFeedbackFormCanceled();
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached here; the fragment machinery attaches the returned view itself.
        return inflater.inflate(R.layout.prompt_feedback_form_alert, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final EditText email = view.findViewById(R.id.edt_feedback_form_email);
        final EditText extraReasons = view.findViewById(R.id.edt_feedback_form_extra_reasons);

        view.findViewById(R.id.btn_feedback_form_cancel).setOnClickListener(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                // Cleared before dismiss so the cancel is reported here only, not again in
                // onDestroy.
                isCanceled = false;
                dismiss();

                if(getActivity() != null && getActivity() instanceof FeedBackFormDialogFragmentListener) {
                    ((FeedBackFormDialogFragmentListener) getActivity()).onFeedbackFormCanceled();
                }
            }
        });

        view.findViewById(R.id.btn_feedback_form_send).setOnClickListener(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                // When the host is not a listener, Send does nothing and the dialog stays open.
                if(getActivity() != null && getActivity() instanceof FeedBackFormDialogFragmentListener) {


                    // Validation only applies while the email field is visible. A bad address
                    // shows an alert and returns with the dialog open and isCanceled still true.
                    if (email.getVisibility() == View.VISIBLE && !isValidEmail(email.getText().toString())) {
                        showInvalidEmailDialog();
                        return;
                    }


                    // Cleared before dismiss so onDestroy doesn't also report a cancel after a
                    // send.
                    isCanceled = false;
                    dismiss();
                    // The captured EditText references are read after dismiss to fill the
                    // feedback.
                    FMSFeedback feedback = new FMSFeedback();
                    feedback.email = email.getText().toString();
                    feedback.text = extraReasons.getText().toString();
                    ((FeedBackFormDialogFragmentListener) getActivity()).onFeedBackFormSend(feedback);
                }

            }
        });

        // Set first so the following setFeedbackType call actually updates the icon.
        viewWasCreated = true;
        setFeedbackType(view, feedbackType);
    }

    protected void showInvalidEmailDialog() {
        Context context = getContext();
        if(context == null) {
            return;
        }
        FMSAlertController alert = new FMSAlertController(context, "Error", "Please enter a valid email address",
                FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
        alert.addAction(new FMSAlertAction(R.string.fms_ok,
                FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault, null));
        alert.show();
    }

    protected boolean isValidEmail(CharSequence target) {
        if (target == null)
            return true;
        String string = target.toString();

        // An empty address is accepted; otherwise it needs an '@' followed later by a '.'
        return !((!string.isEmpty() && !string.matches(".*@.*\\..*")));
    }
}
