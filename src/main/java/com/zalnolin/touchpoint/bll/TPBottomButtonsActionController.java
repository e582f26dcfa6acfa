/*
 * Builds and shows a rating dialog for a document, records the ratings as analytics entries, and
 * sizes and places the dialog to suit the device. showRateDlg sets up three rating bars, an
 * optional comment field and two buttons. It calls setDialogSizeAndPosition before show, so the
 * window layout is set before the first display. On submit, each category rating becomes one
 * "document rating" entry and a non-empty comment becomes one "document comment" entry, all
 * sharing one random rating identifier. On phones the dialog fills the screen; elsewhere it is a
 * fixed-size popup placed next to the tapped view, or centred when no view is given.
 */
package com.zalnolin.touchpoint.bll;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RatingBar;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.analytics.FMSAnalyticsManager;
import com.zalnolin.fmslib.ui.FMSButton;
import com.zalnolin.fmslib.ui.FMSEditText;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.model.TP;
import com.zalnolin.touchpoint.model.documents.TPDocument;

import java.util.LinkedHashMap;
import java.util.UUID;

public class TPBottomButtonsActionController {

    /**
     * show dialog Rate
     */
    public static void showRateDlg(final Context context, View tappedView, final TPDocument document){
        final Dialog dialog  = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.document_dialog_rate);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        final RatingBar contentRatingBar = (RatingBar) dialog.findViewById(R.id.document_ratebar_content);
        final RatingBar presentationRatingBar = (RatingBar) dialog.findViewById(R.id.document_ratebar_presentation);
        final RatingBar timelinessRatingBar = (RatingBar) dialog.findViewById(R.id.document_ratebar_timeliness);
        final FMSEditText commentText = (FMSEditText) dialog.findViewById(R.id.document_rate_comments);
        FMSButton cancelButton = (FMSButton) dialog.findViewById(R.id.document_ratebar_btn_cancel);
        // Gives first focus to the cancel button rather than the comment field.
        cancelButton.requestFocus();
        final FMSButton submitButton = (FMSButton) dialog.findViewById(R.id.document_ratebar_btn_submit);
        //default submit button disable
        submitButton.setEnabled(false);
        submitButton.setOnClickListener(v -> {
            // These two arrays are parallel: index i pairs a category label with the rating bar it
            // describes, so both must keep the same order and length.
            int[] layoutIdsForRate = new int[]{R.string.document_rate_content, R.string.document_rate_presentation, R.string.document_rate_timeliness};
            int[] ratingRateIds = new int[]{R.id.document_ratebar_content, R.id.document_ratebar_presentation, R.id.document_ratebar_timeliness};
            // One identifier per submit ties the three rating entries and the optional comment
            // entry together as a single rating.
            String ratingId = UUID.randomUUID().toString();
            final FMSApplication application = FMSApplication.getInstance();
            for (int i = 0; i < layoutIdsForRate.length; i++) {
                String ratingCategory = application.getString(layoutIdsForRate[i]);
                RatingBar ratingBar = (RatingBar) dialog.findViewById(ratingRateIds[i]);
                // getRating returns a float, so a rating of 4 is stored as "4.0" and a half star
                // as "3.5".
                String ratingValue = "" + ratingBar.getRating();

                LinkedHashMap<String, String> entry = new LinkedHashMap<String, String>();
                entry.put("identifier", document.identifier());
                entry.put("ratingCategory", ratingCategory);
                entry.put("ratingValue", ratingValue);
                entry.put("ratingIdentifier", ratingId);

                FMSAnalyticsManager.addEntry("document rating", entry);
            }

            Editable text = commentText.getText();
            // An empty or null comment adds no comment entry; only the three rating entries are
            // recorded.
            if (text != null && text.length() > 0) {
                LinkedHashMap<String, String> entry = new LinkedHashMap<String, String>();
                entry.put("identifier", document.identifier());
                entry.put("comment", text.toString());
                entry.put("ratingIdentifier", ratingId);
                FMSAnalyticsManager.addEntry("document comment", entry);
            }
            dialog.dismiss();
        });

        cancelButton.setOnClickListener(v -> dialog.dismiss());

        // One shared listener re-checks all three bars on any change, so submit turns on only once
        // every category is above zero.
        RatingBar.OnRatingBarChangeListener ratingBarChangeListener = (ratingBar, rating, fromUser) -> {
            if(contentRatingBar.getRating() > 0 && presentationRatingBar.getRating() > 0 && timelinessRatingBar.getRating() > 0){
                submitButton.setEnabled(true);
            }
        };

        contentRatingBar.setOnRatingBarChangeListener(ratingBarChangeListener);
        presentationRatingBar.setOnRatingBarChangeListener(ratingBarChangeListener);
        timelinessRatingBar.setOnRatingBarChangeListener(ratingBarChangeListener);


        // Window size and gravity are set here, before show, so the first display already uses
        // them.
        setDialogSizeAndPosition(context,tappedView,dialog);


        dialog.show();
    }

    /**
     * Set dialog size and position to tapped view
     * @param context context
     * @param view view
     * @param dialog dialog
     */
    private static void setDialogSizeAndPosition(Context context,View view, Dialog dialog) {
        final Window window = dialog.getWindow();
        int width = 0;
        int height = 0;
        // Phones hide the pointer triangle and use a full-screen white window, skipping all the
        // size and anchoring logic below.
        if(TP.deviceClass() == TP.DeviceClass.DeviceClassPhone) {
            View triangle = dialog.findViewById(R.id.triangle);
            triangle.setVisibility(View.GONE);
            if(window != null) {
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.MATCH_PARENT);
                window.setBackgroundDrawableResource(android.R.color.white);
                window.setGravity(Gravity.CENTER);
            }
            return;
        }else if(window != null) {
            // Example: a 1280x800 px screen at density 2 gives 1180x700 px, which is 590x350 dp;
            // the height is at most 400 dp, so the small 300x380 dp size (600x760 px) is chosen.
            width = context.getResources().getDisplayMetrics().widthPixels - 100;
            height = context.getResources().getDisplayMetrics().heightPixels - 100;

            // The screen size only decides the dialog height: 380 dp when either side, less 100
            // px, is at most 400 dp, and 480 dp otherwise. The width is always 300 dp.
            if(FMSDevice.pxToDp(context,width) <= 400.0F || FMSDevice.pxToDp(context,height) <= 400.0F) {
                width= FMSDevice.dpToPx(context,300.0F);
                height = FMSDevice.dpToPx(context,380.0F);
            }else{
                width= FMSDevice.dpToPx(context,300.0F);
                height = FMSDevice.dpToPx(context,480.0F);
            }
            window.setLayout(width,height);

            // With no anchor view the popup stays at its fixed size and is centred.
            if(view == null) {
                window.setGravity(Gravity.CENTER);
                window.setBackgroundDrawableResource(android.R.color.transparent);
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                return;
            }
            int[] ratingLocation = new int[2];
            view.getLocationOnScreen(ratingLocation);
            int x = ratingLocation[0];
            int y = ratingLocation[1];
            // With TOP|LEFT gravity, x and y are screen pixel offsets of the window's top-left
            // corner. Example: view at (1000, 900), width 600, height 760, density 2 gives x =
            // 1000 - 600 + 152 = 552 and y = 900 - 760 - 18 = 122.
            window.setGravity(Gravity.TOP | Gravity.LEFT);
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // Only a light dim, so the screen behind the popup stays visible.
            layoutParams.dimAmount = 0.1F;
            // place the dialog above and to the left of the tapped view, leaving room for the triangle
            layoutParams.x = x - width + FMSDevice.dpToPx(context,76.0F);
            layoutParams.y = y - height - FMSDevice.dpToPx(context,9.0F);
            window.setAttributes(layoutParams);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

    }

}
