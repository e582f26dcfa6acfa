/*
 * Groups PDF actions for one Activity: sharing a file through a chooser, a one-button error
 * dialog, opening a PDFRenderManager from a path or file URI, printing through the Android print
 * framework, marking printed pages in a print dialog, and downloading an issue behind a progress
 * dialog. The download uses a new DownloadFactory with no size prompt, and its listener moves
 * every UI change onto the main thread with runOnUiThread, since most callbacks come from the
 * download thread. The static helpers need only a Context; the other members use the held
 * activity.
 */
package com.zalnolin.jreader.bll;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.print.PrintManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.jreader.R;
import com.zalnolin.jreader.controls.JRIssue;
import com.zalnolin.jreader.pdf.PDFRenderManager;

import java.io.File;

public class PdfHelper {
    /**
     * Request code that onActivityResult checks before it updates the print dialog.
     */
    protected static final int PRINT_ACTIVITY = 8576;

    private final Activity activity;


    private final static String TAG = "PDFHelper";

    private final static String PAGES_UNAVAILABLE_TO_PRINT = "Unavailable";

    private final static int MAXPDF_TRANSMISSION_SIZE = 1000;
    protected final String title = "Document";

    protected Dialog printPartDialog;
    private boolean withAnnotations = false;

    private ProgressDialog dialogProcessing;


    public PdfHelper(Activity activity) {
        this.activity = activity;
    }


    /**
     * Shares the file as a content URI from the FileProvider whose authority is the
     * share_fileprovider string. Any failure, such as a path outside the provider's configured
     * roots, is printed and the chooser is not shown.
     */
    public static void sendFeedBack(Context con, String subject, String body, String attachmentFilePath, String emailIds) {
        try {

            Intent send = new Intent(android.content.Intent.ACTION_SEND);
            send.setType("text/plain");


            Uri Uri = FileProvider.getUriForFile(con, con.getResources().getString(R.string.share_fileprovider), new File(attachmentFilePath));
            send.putExtra(Intent.EXTRA_STREAM, Uri);


            send.putExtra(Intent.EXTRA_SUBJECT, subject);
            if (emailIds.length() > 0) {
                // The whole emailIds string becomes one recipient entry; a comma-separated list is
                // not split.
                String[] mailArray = new String[1];
                mailArray[0] = emailIds;
                send.putExtra(Intent.EXTRA_EMAIL, mailArray);
            }
            send.putExtra(Intent.EXTRA_TEXT, body);

            String chooseDialogTitle = con.getString(R.string.device_choose_email_client);
            con.startActivity(Intent.createChooser(send, chooseDialogTitle));

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    public static void showErrorWindow(final Context context, String msg, String btnText) {
        final Dialog dialog = new Dialog(context, R.style.DialogStyle);
        dialog.setContentView(R.layout.fpa_one_btn_dialog);
        dialog.setTitle(R.string.dialog_title_error);
        TextView errorMsg = (TextView) dialog.findViewById(R.id.dialog_error_msg);
        errorMsg.setText(msg);
        Button buttonClose = (Button) dialog.findViewById(R.id.dialog_Button_close);
        buttonClose.setText(btnText);
        buttonClose.setOnClickListener(new FMSDebouncingOnClickListener() {
            public void doClick(View v) {
                // cancel() rather than dismiss(), so a cancel listener on this dialog would also
                // run.
                dialog.cancel();
            }
        });
        dialog.show();

    }

    public PDFRenderManager getPdfCore(String file_path) {
        PDFRenderManager core = null;
        Uri uri = Uri.parse(file_path);
        try {
            String encodedPath = uri.getEncodedPath();
            String path = Uri.decode(encodedPath);
            core = new PDFRenderManager(path);
        } catch (Exception e) {
            Log.e(TAG, "get core failed", e);
        }
        return core;
    }

    public void startPrintSettings(String filePath) {
        createWebPrintJobWithPrintFramework(filePath);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // isShowing is reached only when the request code matches, and printPartDialog must be
        // non-null then.
        if (requestCode == PRINT_ACTIVITY && printPartDialog.isShowing()) {
            int printedPageN = -1;
            if (data != null && data.getExtras() != null)
                printedPageN = data.getIntExtra("result", -1);
            LinearLayout mainPartLayout = (LinearLayout) printPartDialog.findViewById(R.id.print_layout_container);
            if (printedPageN != -1) {

                for (int i = 0; i < mainPartLayout.getChildCount(); i++) {
                    View layout = mainPartLayout.getChildAt(i);
                    // Each row's tag holds its page number as text; the matching row's button is
                    // disabled and relabelled as done.
                    if (Integer.parseInt(layout.getTag().toString()) == printedPageN) {
                        Button print = (Button) layout.findViewById(R.id.print_btn);
                        print.setText(activity.getString(R.string.print_done));
                        print.setEnabled(false);
                    }
                }
            }
        }
    }

    public void createWebPrintJobWithPrintFramework(final String path) {
        String jobName = title;
        SimplePrintPDFAdapter printAdapter = new SimplePrintPDFAdapter(path, jobName);
        PrintManager printManager = (PrintManager) activity
                .getSystemService(Context.PRINT_SERVICE);
        // If the print service is unavailable, nothing is printed and no error is shown.
        if (printManager != null) {
            printManager.print(jobName, printAdapter, null);

        }
    }


    /**
     * Downloads straight away with no size prompt, and calls finished on the UI thread after
     * success.
     */
    public void startDownloadShortly(final JRIssue _issue, final iOnDownloadFinished finished) {


        final ProgressDialog mProgressDialogDownload = new ProgressDialog(activity);
        // A new factory for each call; it is not stored, so this download cannot be stopped
        // through this class.
        DownloadFactory downloadFactory = new DownloadFactory();
        downloadFactory.setDownloadChenged(new DownloadFactory.OnDownloadChenged() {
            @Override
            public void onDownloadStart() {
                activity.runOnUiThread(() -> {
                    mProgressDialogDownload.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    mProgressDialogDownload.setMessage(activity.getString(R.string.jreader_dialog_downloading));
                    // Not cancelable, so the user cannot dismiss the dialog while the download
                    // runs.
                    mProgressDialogDownload.setCancelable(false);
                    mProgressDialogDownload.setIndeterminate(false);
                    mProgressDialogDownload.show();
                    // An empty number format hides the bytes counter, leaving the bar and its
                    // percentage.
                    mProgressDialogDownload.setProgressNumberFormat("");
                });
            }

            @Override
            public void onDownloadSetProgress(int progress) {
                activity.runOnUiThread(() -> mProgressDialogDownload.setProgress(progress));
            }

            @Override
            public void onDownloadSetMax(long max) {
                activity.runOnUiThread(() -> {
                    mProgressDialogDownload.setIndeterminate(false);
                    // Max and progress are both byte counts, so the bar fills in step with the
                    // bytes written.
                    mProgressDialogDownload.setMax((int) max);
                });
            }

            @Override
            public void onDownloadFinish(JRIssue issue) {
                activity.runOnUiThread(() -> {
                    // Fills the bar first, because the last progress report can come before the
                    // final bytes are written.
                    mProgressDialogDownload.setProgress(mProgressDialogDownload.getMax());
                    mProgressDialogDownload.dismiss();
                    if (finished != null) finished.onFinished(issue);
                });
            }

            @Override
            public void onDownloadError(String error_msg) {
                // On error the dialog only closes; the message is not shown and finished is not
                // called.
                activity.runOnUiThread(() -> mProgressDialogDownload.dismiss());
            }
        });
        downloadFactory.startDownloadShortly(activity, _issue);

    }


    public interface iOnDownloadFinished {
        void onFinished(JRIssue _issue);
    }


}
