/*
 * Asks the user for feedback through a chain of dialogs and sends the answer. onCreate builds a
 * FMSFeedbackPromptTracker from the intent's uri extra and shows the first alert. Its four buttons
 * each record an option with the tracker and lead to a rate-the-app dialog, the feedback form
 * fragment, or finishing. When the form is sent, sendFeedback posts it with the tracker's last
 * option, then shows a thank-you alert on success or a retry/cancel alert on failure.
 */
package com.zalnolin.fmslib.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.fragment.app.FragmentTransaction;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSFeedbackPromptTracker;
import com.zalnolin.fmslib.R;
import com.zalnolin.fmslib.net.feedback.FMSFeedback;
import com.zalnolin.fmslib.net.feedback.FMSFeedbackPFFDetails;
import com.zalnolin.fmslib.net.feedback.FMSFeedbackSessionController;

public class FMSPromptForFeedbackActivity extends FMSActivity implements FMSEnterFeedbackDialogFragment.FeedBackFormDialogFragmentListener
{

    /** The Progress dialog. */
    ProgressDialog pd;

    /** The prompt tracker. */
    FMSFeedbackPromptTracker promptTracker;

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prompt_activity_layout);
        // The intent must carry a string extra named uri, because Uri.parse throws on null.
        Uri uri = Uri.parse(getIntent().getStringExtra("uri"));
        promptTracker = FMSFeedbackPromptTracker.feedbackPromptTrackerWithURL(uri);
        showFeedBackAlert(this);
        pd = new ProgressDialog(FMSPromptForFeedbackActivity.this);
        pd.setMessage(getString(R.string.prompt_loading));
        pd.setTitle(null);
        pd.setIndeterminate(true);
        pd.setCancelable(false);
    }

    /**
     * Show feed back alert.
     *
     * @param context the context
     */
    private void showFeedBackAlert(final Context context)
    {
        final Dialog dialog = new Dialog(context , android.R.style.Theme_DeviceDefault_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.setContentView(R.layout.prompt_initial_feedback_alert);
        // Outside touches are ignored, so only the back button cancels this alert, and the cancel
        // listener treats that as a deferral.
        dialog.setCanceledOnTouchOutside(false);
        // Each choice opens the next step, records its option with the tracker, and then dismisses
        // this alert. The positive choice leads to the rate dialog; neutral and negative open the
        // form with the matching type.
        FMSDebouncingOnClickListener yesListener = new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                showPositiveFeedbackDialog(context);
                promptTracker.didSelectFeedbackOption(FMSFeedbackPromptTracker.MOBLFeedbackOption.MOBLFeedbackOptionPositive);
                dialog.dismiss();
            }
        };

        View.OnClickListener noListener = new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                showFeedbackForm(FMSEnterFeedbackDialogFragment.FeedbackType.negative);
                promptTracker.didSelectFeedbackOption(FMSFeedbackPromptTracker.MOBLFeedbackOption.MOBLFeedbackOptionNegative);
                dialog.dismiss();
            }
        };

        View.OnClickListener sortOfListener = new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                showFeedbackForm(FMSEnterFeedbackDialogFragment.FeedbackType.neutral);
                promptTracker.didSelectFeedbackOption(FMSFeedbackPromptTracker.MOBLFeedbackOption.MOBLFeedbackOptionNeutral);
                dialog.dismiss();
            }
        };

        String titleFormat = getString(R.string.prompt_df_feedback_title_format);
        // The title format is filled with the app name from FMSApplication.
        String message = String.format(titleFormat, FMSApplication.getInstance().getAppName());
        TextView  tv = (TextView)dialog.findViewById(R.id.titleTextView);
        tv.setText(message);

        dialog.findViewById(R.id.btn_feedback_init_alert_yes).setOnClickListener(yesListener);
        dialog.findViewById(R.id.btn_feedback_init_alert_sort_of).setOnClickListener(sortOfListener);
        dialog.findViewById(R.id.btn_feedback_init_alert_no).setOnClickListener(noListener);
        // Remind-later records a deferral and ends the activity with no further dialog.
        dialog.findViewById(R.id.btn_feedback_init_alert_remind_later).setOnClickListener(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                promptTracker.didSelectFeedbackOption(FMSFeedbackPromptTracker.MOBLFeedbackOption.MOBLFeedbackOptionDefer);
                dialog.dismiss();
                FMSPromptForFeedbackActivity.this.finish();
            }
        });

        // Backing out of the alert counts the same as remind-later.
        dialog.setOnCancelListener(dialog1 -> {
            promptTracker.didSelectFeedbackOption(FMSFeedbackPromptTracker.MOBLFeedbackOption.MOBLFeedbackOptionDefer);
            FMSPromptForFeedbackActivity.this.finish();
        });

        dialog.show();
    }

    /**
     * Show feedback form.
     *
     * @param type the type
     */
    private void showFeedbackForm(FMSEnterFeedbackDialogFragment.FeedbackType type)
    {
        // Get the application's dialog fragment and show it
        FMSEnterFeedbackDialogFragment dialog = FMSApplication.getInstance().getEnterFeedbackDialogFragment();
        // Uses the application-wide dialog fragment from FMSApplication and sets its type before
        // adding it, so the form matches the chosen option.
        dialog.setFeedbackType(type);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // Added over the activity's content with a back-stack entry, so the back button pops the
        // form.
        ft.add(android.R.id.content, dialog).addToBackStack(null).commit();
    }

    /**
     * Show feed back thank you alert.
     *
     * @param context the context
     */
    private void showFeedBackThankYouAlert(final Context context)
    {
        // Unlike the other two dialogs, this one uses the default dialog theme.
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.setContentView(R.layout.prompt_feedback_thanks_alert);
        dialog.setCanceledOnTouchOutside(false);
        View.OnClickListener yesListener = new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                dialog.dismiss();
                FMSPromptForFeedbackActivity.this.finish();
            }
        };
        dialog.findViewById(R.id.btn_feedback_thanks_ok).setOnClickListener(yesListener);

        // Backing out of the thank-you alert also ends the activity.
        dialog.setOnCancelListener(dialog1 -> {
            dialog1.dismiss();
            FMSPromptForFeedbackActivity.this.finish();
        });

        dialog.show();
    }

    /**
     * Show positive feedback dialog.
     *
     * @param context the context
     */
    private void showPositiveFeedbackDialog(final Context context)
    {
        final Dialog dialog = new Dialog(context , android.R.style.Theme_DeviceDefault_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.setContentView(R.layout.prompt_feedback_positive_alert);
        String format = getString(R.string.prompt_rate_app_question);
        String message = String.format(format, FMSApplication.getInstance().getAppName());
        TextView tv = (TextView)dialog.findViewById(R.id.prompt_rate_app_question);
        tv.setText(message);
        dialog.setCanceledOnTouchOutside(false);
        View.OnClickListener yesListener = new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                // Rate-app opens the store and then finishes; not-now and back only finish.
                openMarketForReview();
                dialog.dismiss();
                FMSPromptForFeedbackActivity.this.finish();
            }
        };

        View.OnClickListener  noListener = new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                dialog.dismiss();
                FMSPromptForFeedbackActivity.this.finish();
            }
        };

        dialog.findViewById(R.id.prompt_feedback_positive_tv_rate_app).setOnClickListener(yesListener);
        dialog.findViewById(R.id.prompt_feedback_positive_tv_not_now).setOnClickListener(noListener);

        dialog.setOnCancelListener(dialog1 -> {
            dialog1.dismiss();
            FMSPromptForFeedbackActivity.this.finish();
        });

        dialog.show();
    }

    @Override
    public void onFeedbackFormCanceled() {
        finish();
    }

    @Override
    public void onFeedBackFormSend(FMSFeedback feedback) {
        // Only the sort-of and no buttons open the form in this activity, and they record neutral
        // and negative, so the option sent comes from the tracker as recorded there.
        sendFeedback(feedback, promptTracker.getLastOption());
    }

    /**
     * Open market for review.
     */
    private void openMarketForReview()
    {
        final String appPackageName = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            Uri appFullURI = Uri.parse("https://play.google.com/store/apps/details");
            showWebBrowserWithArgs(appFullURI.buildUpon().appendQueryParameter("id", appPackageName).build());
        }
    }

    public void showWebBrowserWithArgs(Uri uri) {
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        // Tints the custom tab's toolbar with fmsBarColor.
        builder.setToolbarColor(getResources().getColor(R.color.fmsBarColor));
        CustomTabsIntent customTabsIntent = builder.build();
        customTabsIntent.launchUrl(this, uri);
    }

    /**
     * Show feed back thank you alert.
     */
    private void showFeedBackThankYouAlert()
    {
        // Posts to the UI thread, so the send callback can call it from whatever thread that
        // callback runs on.
        runOnUiThread(() -> showFeedBackThankYouAlert(FMSPromptForFeedbackActivity.this));
    }

    protected void sendFeedback(final FMSFeedback fbk, FMSFeedbackPromptTracker.MOBLFeedbackOption opt)
    {
        // The indicator shows for the whole request and is hidden first in the callback, for both
        // success and failure.
        final FMSActivityIndicator indicator = new FMSActivityIndicator(this, null, null);
        indicator.show();

        FMSFeedbackPFFDetails pffDetails;
        // Keeps any PFF details the form already filled in; otherwise it starts new ones. Either
        // way it then sets likeTheApp and marks the kind as pff.
        if (fbk.details instanceof FMSFeedbackPFFDetails)
            pffDetails = (FMSFeedbackPFFDetails) fbk.details;
        else
            pffDetails = new FMSFeedbackPFFDetails();
        // toLowerCase without an argument uses the device's default locale.
        pffDetails.likeTheApp = opt.toString().toLowerCase();
        fbk.details = pffDetails;
        fbk.kind = "pff";

        FMSFeedbackSessionController fbc = new FMSFeedbackSessionController(null);
        // On success this shows the thank-you alert. On failure it builds an alert on the UI
        // thread from the error's type and description.
        fbc.sendFeedback(fbk, true, feedbackResponsePayload -> {
            indicator.hide();

            if (feedbackResponsePayload.success) {
                showFeedBackThankYouAlert();
            } else {
                runOnUiThread(() -> {
                    FMSAlertController alert = new FMSAlertController(this,
                            feedbackResponsePayload.error.type,
                            feedbackResponsePayload.error.description,
                            FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
                    alert.addAction(new FMSAlertAction(R.string.fms_retry,
                            FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault,
                            a -> sendFeedback(fbk, opt)));
                    alert.addAction(new FMSAlertAction(R.string.fms_cancel,
                            FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDestructive,
                            a -> FMSPromptForFeedbackActivity.this.finish()));
                    alert.show();
                });
            }
        });
    }
}
