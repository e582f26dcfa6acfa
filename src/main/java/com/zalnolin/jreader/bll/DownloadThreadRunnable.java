/*
 * Downloads an issue's URL through the application's shared OkHttp client into
 * <issuePath>/<uniqueid>.pdf and reports to the listener. run first creates a <uniqueid> directory
 * and deletes any earlier PDF, then streams the body to the file in 1 KB reads. Progress reports
 * and interrupt checks happen about once per 1% of the content length. A non-success response
 * reports its HTTP message, and any exception reports a generic string resource.
 */
package com.zalnolin.jreader.bll;

import android.content.Context;
import android.util.Log;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.jreader.R;
import com.zalnolin.jreader.controls.JRIssue;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * DownloadThreadRunnable
 */

public class DownloadThreadRunnable implements Runnable {
    private final JRIssue issue;
    private final Context mContext;
    /**
     * Fixed at construction; DownloadFactory.stopDownload deletes this same file.
     */
    private final File downloadFile;
    /**
     * Not final, because setmDownloadChenged can replace it while run is in progress.
     */
    private DownloadFactory.OnDownloadChenged mDownloadChenged;
    private String mAuthToken = "";

    public DownloadThreadRunnable(Context context, JRIssue issue, DownloadFactory.OnDownloadChenged mOnDownloadChenged) {
        this.mContext = context;
        this.mDownloadChenged = mOnDownloadChenged;
        this.issue = issue;
        this.downloadFile = new File(issue.getIssuePath(), issue.getUniqueid() + ".pdf");
    }

    public File getDownloadFile() {
        return downloadFile;
    }

    public void setmDownloadChenged(DownloadFactory.OnDownloadChenged downloadChenged) {
        this.mDownloadChenged = downloadChenged;
    }

    /**
     * Returns null instead of throwing on a malformed URL; run passes the value to the request
     * builder as it is.
     */
    private URL getUrlToDownload() {
        URL u = null;
        try {
            u = new URL(issue.getIssueUrl());
        } catch (MalformedURLException e) {
        }
        return u;
    }

    public void run() {
        prepareToDownload();
        try {
            URL url = getUrlToDownload();
            Log.i("Download url:", "" + url);

            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(url);

            if (this.mAuthToken.length() > 0)
                requestBuilder.addHeader("Authorization-Token", this.mAuthToken);

            Request request = requestBuilder.build();
            Call call = FMSApplication.getInstance().sharedHttpClient().newCall(request);
            Response response = call.execute();
            if (response.isSuccessful()) {
                FileOutputStream f = new FileOutputStream(downloadFile);

                BufferedInputStream bis = new BufferedInputStream(response.body().byteStream());
                // contentLength is -1 when the length is unknown; then notify is -0.01 and limit
                // stays below total, so progress is reported and the interrupt checked after every
                // read.
                long file_size = response.body().contentLength();
                if (mDownloadChenged != null) mDownloadChenged.onDownloadSetMax(file_size);
                byte[] buffer = new byte[1024];

                int len1 = 0;
                int total = 0;
                // Example: a 200,000-byte body gives notify 2000, so reports happen once total
                // passes 2000, 4000, 6000 and so on.
                float notify = file_size / 100.0F;
                float limit = notify;
                // read returns -1 only at end of stream; a 0-byte read just loops again.
                while ((len1 = bis.read(buffer, 0, buffer.length)) >= 0) {
                    f.write(buffer, 0, len1);
                    total += len1;
                    if (limit < total) {
                        // An interrupt is checked only at these progress points. An early return
                        // deletes the partial file and ends the run without any finish or error
                        // callback.
                        if (Thread.currentThread().isInterrupted()) {
                            bis.close();
                            f.close();
                            downloadFile.delete();
                            return;
                        }
                        if (mDownloadChenged != null) mDownloadChenged.onDownloadSetProgress(total);
                        limit += notify;
                    }
                }

                // Streams are closed before onDownloadFinish, so the listener sees the complete
                // file.
                bis.close();
                f.close();
                if (mDownloadChenged != null)
                    mDownloadChenged.onDownloadFinish(issue);
            } else {
                if (mDownloadChenged != null)
                    mDownloadChenged.onDownloadError(response.message());
            }
        } catch (Exception e) {
            // Any exception, including a failed request, reaches here and reports a generic
            // message instead of the exception text.
            if (mDownloadChenged != null)
                mDownloadChenged.onDownloadError(mContext.getString(R.string.jreader_error_some_problem));
            e.printStackTrace();
        }
    }

    /**
     * java.io.File drops the trailing slash, so this creates the directory <issuePath>/<uniqueid>,
     * then removes any PDF left by an earlier run.
     */
    private void prepareToDownload() {
        File file = new File(issue.getIssuePath(), issue.getUniqueid() + "/");
        file.mkdirs();
        file = new File(issue.getIssuePath(), issue.getUniqueid() + ".pdf");
        file.delete();
    }

    public void setAuthToken(String authToken) {
        mAuthToken = authToken;
    }

}
