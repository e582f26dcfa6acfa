/*
 * Lets the Android print framework print an existing PDF file unchanged. onLayout describes one
 * document and leaves the page count unset, and onWrite copies the file's bytes to the
 * destination. Each step reports through its callback as cancelled, finished or failed.
 */
package com.zalnolin.jreader.bll;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Prints a PDF file as it is: the file at path is copied to the print framework's destination.
 */
public class SimplePrintPDFAdapter extends PrintDocumentAdapter {
    private static final String TAG = "SimplePrintPDFAdapter";
    private final String path;
    private final String jobName;

    public SimplePrintPDFAdapter(String path, String jobName) {
        this.path = path;
        this.jobName = jobName;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                         CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }
        PrintDocumentInfo info = new PrintDocumentInfo.Builder(jobName)
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .build();
        // true marks the layout as changed; the document info is the same for any attributes,
        // because the file is never laid out again.
        callback.onLayoutFinished(info, true);
    }

    @Override
    public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                        CancellationSignal cancellationSignal, WriteResultCallback callback) {
        try (InputStream in = new FileInputStream(path);
             OutputStream out = new FileOutputStream(destination.getFileDescriptor())) {
            byte[] buffer = new byte[16 * 1024];
            int read;
            // read returns -1 only at end of file and never 0 for this non-empty buffer, so the
            // loop stops exactly at EOF.
            while ((read = in.read(buffer)) >= 0) {
                // Checked once per 16 KiB chunk, so a 1 MiB file gives 64 chances to stop.
                if (cancellationSignal.isCanceled()) {
                    callback.onWriteCancelled();
                    return;
                }
                out.write(buffer, 0, read);
            }
            // The whole file is sent whatever pages were asked for, so all pages are reported as
            // written.
            callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
        } catch (Exception e) {
            Log.e(TAG, "print " + path + " failed", e);
            callback.onWriteFailed(e.getMessage());
        }
    }
}
