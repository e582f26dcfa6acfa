/*
 * Runs one OkHttp request on its own thread with the application's shared client and reports to a
 * ResponseListener. Success delivers the body's raw InputStream and failure delivers an error
 * string. A listener that is a ResponseListenerV2 also receives the response headers.
 */
package com.zalnolin.fmslib.net;

import com.zalnolin.fmslib.FMSApplication;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.io.InputStream;

// Internal use only; do not instantiate directly.
public class OkhttpAsynchronousSender extends Thread {
    private final ResponseListener responseListener;
    private final Request request;

    @Override
    public void run() {

        if (currentThread().isInterrupted())
            return;

        try {
            OkHttpClient client = FMSApplication.getInstance().sharedHttpClient();
            Response response = null;
            try {
                // An IOException is reported and ends the run before the interrupt check below, so
                // an interrupted request can still report this error.
                response = client.newCall(request).execute();
            } catch (IOException e) {
                e.printStackTrace();
                responseListener.onResponseReceivedError(e.getMessage());
                return;
            }

            // An interrupt during execute suppresses delivery of any response.
            if (currentThread().isInterrupted())
                return;

            if (response != null) {
                ResponseBody body = response.body();
                // The status code is not checked here: any response with a body goes to the
                // success callback, and the stream is handed over unread and is not closed here.
                if (body != null) {
                    InputStream is = body.byteStream();
                    if (is != null) {

                        if(responseListener instanceof ResponseListenerV2)
                            ((ResponseListenerV2) responseListener).onResponseReceivedSuccess(is,response.headers());
                        else
                            responseListener.onResponseReceivedSuccess(is);
                    } else {
                        responseListener.onResponseReceivedError("Bad response");
                    }
                } else {
                    // Fallback example: a 404 with no reason phrase reports "HTTP error: 404".
                    String msg = response.message();
                    if (msg == null) {
                        msg = "HTTP error: " + response.code();
                    }
                    responseListener.onResponseReceivedError(msg);
                }
            } else {
                responseListener.onResponseReceivedError("Bad request");
            }
        } catch (Exception e) {
            // This also catches an exception thrown by the listener's own success callback, so a
            // listener may see success followed by an error.
            e.printStackTrace();
            responseListener.onResponseReceivedError(e.getMessage());
        }
    }

    protected OkhttpAsynchronousSender(Request request, ResponseListener responseListener) {
        this.request = request;

        this.responseListener = responseListener;
    }
}
