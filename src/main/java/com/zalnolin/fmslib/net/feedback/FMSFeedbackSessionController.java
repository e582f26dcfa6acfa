/*
 * Sends one feedback report to the web service in three steps on a background thread. First it
 * posts the feedback as JSON to "submit". Then it uploads each attachment with PUT under
 * "attachment", and finally it posts a "completed" request. All three steps use the same session
 * identifier, created once per controller instance. The callback gets a payload pre-filled as a
 * failure with localized unknown-error text; it is replaced by the parsed submit response only
 * after a 2xx submit reply with a readable body.
 */
package com.zalnolin.fmslib.net.feedback;

import android.net.Uri;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.R;
import com.zalnolin.fmslib.net.webservice.FMSWebservice;
import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonRequestPayload;
import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonResponsePayload;
import com.zalnolin.fmslib.net.webservice.FMSWebserviceEnvironment;
import com.google.gson.Gson;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

public class FMSFeedbackSessionController
{
    /**
     * Invoked on the worker thread started by sendFeedback, not on the caller's thread, after the
     * flow ends or an exception stops it.
     */
    public interface FMSFeedbackSessionControllerCompletion
    {
        void completion(FMSWebserviceCommonResponsePayload response);
    }

    private final FMSWebserviceEnvironment environment;
    /**
     * Random UUID fixed at construction, so every sendFeedback call on the same instance reuses it
     * for the submit request, each attachment URL and the completed request.
     */
    private final String sessionIdentifier = UUID.randomUUID().toString();

    public FMSFeedbackSessionController(FMSWebserviceEnvironment environment)
    {
        this.environment = environment;
    }

    private Uri baseURL()
    {
        String appId = FMSApplication.getInstance().getAppId();

        Uri.Builder root = new Uri.Builder();
        root.scheme(FMSWebservice.FMSWebserviceProtocol());
        root.encodedAuthority(FMSWebservice.FMSWebserviceHostname());
        root.appendPath("miscellaneous");
        root.appendPath("feedback");
        root.appendPath(appId);
        root.appendPath("4");
        return root.build();
    }

    /**
     * Uses the attachments registered with the application instance.
     */
    public void sendFeedback(final FMSFeedback feedback, final boolean includeLogs, final FMSFeedbackSessionControllerCompletion completion)
    {
        sendFeedback(feedback, FMSApplication.getInstance().getFeedbackAttachments(), includeLogs, completion);
    }

    public void sendFeedback(final FMSFeedback feedback, Collection<FMSFeedbackAttachment> attachments, final boolean includeLogs, final FMSFeedbackSessionControllerCompletion completion)
    {
        // A null collection becomes a new empty list so log files can still be appended. A
        // non-null collection is used directly, so the log entries below are added into the
        // caller's own collection.
        final Collection<FMSFeedbackAttachment> toSend;

        if (attachments == null)
        {
            toSend = new ArrayList<>();
        }
        else
        {
            toSend = attachments;
        }

        if (includeLogs)
        {
            // Need to grab the logs before we start the thread
            for (File f : FMSLog.getLogFiles())
            {
                // Each current log file becomes an attachment of type "log", uploaded in step 2
                // with the others.
                toSend.add(new FMSFeedbackAttachment("log", f));
            }
        }


        Thread t = new Thread(() -> {
            //Step 1: Submit feedback
            FMSFeedbackRequest request = new FMSFeedbackRequest();
            request.sessionIdentifier = sessionIdentifier;
            request.attachments = toSend;


            // The default kind is written into the caller's feedback object itself, on the worker
            // thread.
            if (feedback.kind == null)
            {
                feedback.kind = "default";
            }

            request.feedback = feedback;


            //Build request payload
            FMSWebserviceCommonRequestPayload payload = new FMSWebserviceCommonRequestPayload(environment);

            payload.request = request;

            Uri baseURL = baseURL();
            Uri.Builder builder = baseURL.buildUpon();
            // For example, <root>/submit, where <root> ends in .../feedback/<appId>/4.
            builder.appendPath("submit");
            Uri url = builder.build();

            String urlString = url.toString();

            String contentType = "application/json; charset=UTF-8";

            Request.Builder httpBuilder = new Request.Builder()
                    .url(urlString)
                    .header("Accept", "application/json")
                    .addHeader("Content-Type", contentType)
                    .addHeader("CONNECTION", "keep-alive")
                    .addHeader("X-Accept", "application/json");


            Gson gson = new Gson();
            String json = gson.toJson(payload);

            // The body's media type also sets the content type sent, alongside the explicit header
            // above.
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);


            httpBuilder.post(body);

            Request httpRequest = httpBuilder.build();


            //Post the request
            OkHttpClient client = FMSApplication.getInstance().sharedHttpClient();
            // Pre-filled failure result; it survives unless the submit reply is 2xx and its body
            // can be read.
            FMSWebserviceCommonResponsePayload responsePayload = new FMSWebserviceCommonResponsePayload();
            responsePayload.success = false;
            responsePayload.error = new FMSWebserviceCommonResponsePayload.Error();

            FMSApplication appInstance = FMSApplication.getInstance();

            responsePayload.error.type = appInstance.getString(R.string.fms_feedback_unknown_error_type);
            responsePayload.error.details = appInstance.getString(R.string.fms_feedback_unknown_error_details);
            responsePayload.error.description = appInstance.getString(R.string.fms_feedback_unknown_error_description);

            try
            {
                Response response = client.newCall(httpRequest).execute();
                // Only a 2xx submit reply continues. Otherwise no attachment is uploaded, no
                // completion is posted, and the callback gets the pre-filled failure.
                if ((response != null) && (response.isSuccessful()))
                {
                    ResponseBody rb = response.body();
                    if (rb != null)
                    {
                        InputStream rs = rb.byteStream();
                        if (rs != null)
                        {
                            //Submission was okay, start uploading the attachments.
                            responsePayload = gson.fromJson(FMSUtils.stringFromInputStream(rs), FMSWebserviceCommonResponsePayload.class);

                            //Step 2: Posting Attachments
                            for (FMSFeedbackAttachment a : toSend)
                            {
                                File file = a.getFile();
                                // The body is streamed from the file when the call runs, so the
                                // file must still exist at that point.
                                RequestBody requestBody = RequestBody.create(MediaType.parse("application/octet-stream"), file);

                                // For example,
                                // <root>/attachment/<sessionIdentifier>/log/<attachment id> for a
                                // log file.
                                Uri.Builder b = baseURL.buildUpon();
                                b.appendPath("attachment");
                                b.appendPath(sessionIdentifier);
                                b.appendPath(a.getType());
                                b.appendPath(a.getId());

                                Uri aUrl = b.build();

                                String uString = aUrl.toString();

                                Request.Builder aBuilder = new Request.Builder();
                                aBuilder.put(requestBody);
                                aBuilder.url(uString);

                                Request aRequest = aBuilder.build();


                                Response aResponse = client.newCall(aRequest).execute();
                                // A failed upload is only logged; the loop continues and the
                                // completion step still runs.
                                if (!aResponse.isSuccessful())
                                {
                                    //Log error
                                    FMSLog.i("Error while uploading attachment " + file.getName() + ": " + aResponse.code());
                                }
                                // Closes the unread body so the connection is released back to the
                                // shared client.
                                aResponse.body().close();
                            }

                            //Step 3: Posting Complete
                            FMSFeedbackCompletedRequest completedRequest = new FMSFeedbackCompletedRequest();
                            completedRequest.sessionIdentifier = sessionIdentifier;

                            //Build payload
                            FMSWebserviceCommonRequestPayload completedPayload = new FMSWebserviceCommonRequestPayload(environment);
                            completedPayload.request = completedRequest;

                            String body2Json = gson.toJson(completedPayload);

                            Uri.Builder completedBuilder = baseURL.buildUpon();
                            completedBuilder.appendPath("completed");
                            Uri completedUrl = completedBuilder.build();
                            String completedUrlString = completedUrl.toString();


                            Request.Builder completedRequestBuilder = new Request.Builder();
                            completedRequestBuilder.url(completedUrlString);
                            completedRequestBuilder.post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body2Json));

                            // The completion response is not checked; its body is only closed.
                            client.newCall(completedRequestBuilder.build()).execute().body().close();
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // An exception skips every remaining step. The callback still runs with the last
                // assigned payload: the failure default if the submit call threw, or the parsed
                // submit reply if a later step threw.
                e.printStackTrace();
            }

            completion.completion(responsePayload);
        });

        t.start();
    }


}
