/*
 * Sends requests from the app to the Touchpoint web service with OkHttp and reports each outcome
 * through a listener interface. Most endpoints pair a private get...Request method, which builds a
 * JSON POST on top of commonBuilderForURL, with a public send... method that runs the call on a
 * new Thread and decodes the reply with Gson or org.json. Bodies are either a Gson-serialized
 * FMSWebserviceCommonRequestPayload wrapping a TPEnvironment and a request object, or a hand-built
 * JSONObject carrying the current user's identifier and the device id. Methods that need a user
 * read it from the TPAuthSession singleton on the calling thread, before any worker thread starts.
 * The two terms-of-service fetches instead issue plain GETs through OkhttpClientServerFactory.
 */
package com.zalnolin.touchpoint.net;

import android.net.Uri;

import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.FMSFile;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.net.OkhttpClientServerFactory;
import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonRequestPayload;
import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonResponsePayload;
import com.zalnolin.fmslib.net.webservice.FMSWebserviceRequest;
import com.zalnolin.touchpoint.TPActivateCodeResponseListener;
import com.zalnolin.touchpoint.TPAuthenticationResponseListener;
import com.zalnolin.touchpoint.TPAuthidsResponseListener;
import com.zalnolin.touchpoint.TPCategorySubscriptionResponseListener;
import com.zalnolin.touchpoint.TPDocumentCompletionResponseListener;
import com.zalnolin.touchpoint.TPDocumentCompletionsResponseListener;
import com.zalnolin.touchpoint.TPIndexIdentifierResponseListener;
import com.zalnolin.touchpoint.TPIndexResponseListener;
import com.zalnolin.touchpoint.TPLikesResponseListener;
import com.zalnolin.touchpoint.TPLoginLinkResponseListener;
import com.zalnolin.touchpoint.TPPasswordResetResponseListener;
import com.zalnolin.touchpoint.TPRequestInviteResponseListener;
import com.zalnolin.touchpoint.TPSubmitFormResponseListener;
import com.zalnolin.touchpoint.TPTermsOfServiceVersionResponseListener;
import com.zalnolin.touchpoint.TouchpointControl;
import com.zalnolin.touchpoint.authsession.TPAuthSession;
import com.zalnolin.touchpoint.model.TP;
import com.google.gson.Gson;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and one constant, so there is no per-instance state; each threaded
 * send creates its own OkHttpClient, and each request or reply gets its own Gson.
 */
public class TPProtocol {

    /**
     * Parsed into the MediaType of every POST body built here; the Content-Type header set in
     * commonBuilderForURL spells the charset in upper case but names the same encoding.
     */
    private final static String JSON_MEDIA_TYPE = "application/json; charset=utf-8";

    /**
     * Returns a fresh builder carrying the URL and the JSON negotiation headers but no body or
     * method, so each caller adds post() itself. The terms-of-service GETs do not use it, so they
     * go out without these headers.
     */
    private static Request.Builder commonBuilderForURL(Uri url) {
        Request.Builder builder = new Request.Builder()
                .url(url.toString())
                .header("Accept", "application/json")
                .addHeader("Content-Type", "application/json; charset=UTF-8")
                .addHeader("CONNECTION", "keep-alive")
                .addHeader("X-Accept", "application/json");
        return builder;
    }

    /**
     * Posts form data to submit-form and hands the listener the raw status code and body text,
     * with no Gson decoding and no success check. There is no failure callback: if the JSON body
     * cannot be built nothing is sent, and if the call throws the exception is only printed, so in
     * both cases the listener hears nothing.
     */
    public static void sendSubmitFormRequest(String formData,
                                             TPSubmitFormResponseListener listener) {

        // getUser() is dereferenced here on the caller's thread, so a current user must exist; a
        // null user throws before any request is built.
        TPEnvironment env = new TPEnvironment(TPAuthSession.getInstance().getUser().getIdentifier());
        FMSWebserviceCommonRequestPayload payload = new FMSWebserviceCommonRequestPayload(env);

        // The JSON body is built by hand with the "form-data" key.
        String jsonString = null;
        try {
            JSONObject object = new JSONObject();
            // put() with a String stores formData as a JSON string value, so JSON text passed in
            // arrives escaped inside a string rather than as a nested object.
            object.put("form-data", formData);
            object.put("identifier", env.identifier);
            object.put("deviceid", env.deviceid);
            // If any put() throws, jsonString stays null and the send below is skipped.
            jsonString = object.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (jsonString != null) {
            // The segment is appended to the base URL from TouchpointControl, giving
            // base/submit-form.
            Request.Builder builder = commonBuilderForURL(Uri.withAppendedPath(TouchpointControl.touchpointControl().getBaseURL(), "submit-form"));
            builder.post(RequestBody.create(MediaType.parse(JSON_MEDIA_TYPE), jsonString));
            final Request request = builder.build();
            // execute() blocks until the reply arrives, and Android rejects network calls on the
            // main thread, so the call runs on its own thread; the listener is therefore called
            // from this worker thread, not the caller's.
            new Thread(() -> {
                try {
                    OkHttpClient client = new OkHttpClient();
                    Response response = client.newCall(request).execute();
                    String jsonResponse = response.body().string();
                    // Called for every reply that arrives, error statuses included, so the
                    // listener must check the code itself; an exception thrown by the listener
                    // lands in the catch below and is only printed.
                    listener.submitFormCompletion(response.code(), jsonResponse);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }).start();
        }
    }

    /**
     * Wraps the completion request and a TPEnvironment for the current user in the common payload
     * and serializes it with Gson, so the JSON field names follow the fields of those classes.
     */
    private static Request getDocumentCompletionRequest(Uri baseURL, TPDocumentCompletionRequest documentCompletionRequest) {

        Request.Builder builder = commonBuilderForURL(Uri.withAppendedPath(baseURL, "document-completion"));

        TPEnvironment env = new TPEnvironment(TPAuthSession.getInstance().getUser().getIdentifier());
        FMSWebserviceCommonRequestPayload payload = new FMSWebserviceCommonRequestPayload(env);
        payload.request = documentCompletionRequest;
        String jsonString = new Gson().toJson(payload);

        builder.post(RequestBody.create(MediaType.parse(JSON_MEDIA_TYPE), jsonString));
        return builder.build();
    }

    /**
     * A 2xx reply whose payload has success true calls documentCompletionWasSuccessful, a 2xx with
     * success false or any non-2xx reply calls documentCompletionDidFail with the server's
     * payload, and any exception calls documentCompletionDidFail with a locally built
     * internal-error payload. Because the success callback sits inside the try, an exception it
     * throws also triggers documentCompletionDidFail.
     */
    public static void sendDocumentCompletionRequest(TPDocumentCompletionRequest request, TPDocumentCompletionResponseListener listener) {

        Request builtRequest = getDocumentCompletionRequest(TouchpointControl.touchpointControl().getBaseURL(), request);

        new Thread(() -> {
            try {
                OkHttpClient client = new OkHttpClient();
                Response response = client.newCall(builtRequest).execute();
                String jsonResponse = response.body().string();
                Gson gson = new Gson();
                // isSuccessful() is true only for codes 200 to 299; any other status is treated as
                // a failure whose body is decoded as the common payload, and an empty body there
                // decodes to null and is passed on as null.
                if (response.isSuccessful()) {
                    // Gson returns null for an empty body, so reading responsePayload.success then
                    // throws a NullPointerException that the catch turns into the internal-error
                    // payload.
                    FMSWebserviceCommonResponsePayload responsePayload = gson.fromJson(jsonResponse, FMSWebserviceCommonResponsePayload.class);
                    if (responsePayload.success) {
                        listener.documentCompletionWasSuccessful(request);
                    } else {
                        listener.documentCompletionDidFail(request, responsePayload);
                    }
                } else {
                    // Handle error responses
                    listener.documentCompletionDidFail(request, gson.fromJson(jsonResponse, FMSWebserviceCommonResponsePayload.class));
                }
            } catch (Exception e) {

                // Communication or parsing failed - we'll populate the error and send back our own payload.
                FMSWebserviceCommonResponsePayload errorPayload = new FMSWebserviceCommonResponsePayload();
                // Built in the same shape as a server error so the listener handles one payload
                // type; the type value internal-error marks a local communication or parsing
                // failure.
                errorPayload.success = false;
                errorPayload.error = new FMSWebserviceCommonResponsePayload.Error();
                errorPayload.error.type = "internal-error";
                errorPayload.error.description = "An error occurred during communication";
                // details repeats the description text, so a listener reading either field gets
                // the same message.
                errorPayload.error.details = errorPayload.error.description;
                listener.documentCompletionDidFail(request, errorPayload);
            }
        }).start();
    }

    /**
     * Same construction as the single-completion request, but posted to document-completions with
     * a TPDocumentCompletionsRequest inside the common payload.
     */
    private static Request getDocumentCompletionsRequest(Uri baseURL, TPDocumentCompletionsRequest documentCompletionsRequest) {

        Request.Builder builder = commonBuilderForURL(Uri.withAppendedPath(baseURL, "document-completions"));

        TPEnvironment env = new TPEnvironment(TPAuthSession.getInstance().getUser().getIdentifier());
        FMSWebserviceCommonRequestPayload payload = new FMSWebserviceCommonRequestPayload(env);
        payload.request = documentCompletionsRequest;
        String jsonString = new Gson().toJson(payload);

        builder.post(RequestBody.create(MediaType.parse(JSON_MEDIA_TYPE), jsonString));
        return builder.build();
    }

    /**
     * Decodes a 2xx body as TPDocumentCompletionsResponsePayload and passes its response field to
     * the success callback; failures follow the same three routes as
     * sendDocumentCompletionRequest, except that a 304 reply produces no callback at all.
     */
    public static void sendDocumentCompletionsRequest(TPDocumentCompletionsRequest request,
                                                      TPDocumentCompletionsResponseListener listener) {

        Request builtRequest = getDocumentCompletionsRequest(TouchpointControl.touchpointControl().getBaseURL(), request);

        new Thread(() -> {
            try {
                OkHttpClient client = new OkHttpClient();

                Response response = client.newCall(builtRequest).execute();
                String jsonResponse = response.body().string();

                Gson gson = new Gson();

                if (response.isSuccessful()) {

                    TPDocumentCompletionsResponsePayload responsePayload = gson.fromJson(jsonResponse, TPDocumentCompletionsResponsePayload.class);
                    if (responsePayload.success) {

                        listener.documentCompletionsWasSuccessful(request, responsePayload.response);
                    } else {

                        listener.documentCompletionsDidFail(request, responsePayload);
                    }
                } else {
                    // Example: a 304 reply fails isSuccessful() because it lies outside 200 to
                    // 299, reaches this check and matches, so neither callback runs and the
                    // listener keeps whatever state it had.
                    if (response.code() == 304) {

                        // A 304 (not modified) is ignored.

                    } else {
                        // Handle error responses
                        listener.documentCompletionsDidFail(request, gson.fromJson(jsonResponse, FMSWebserviceCommonResponsePayload.class));
                    }
                }
            } catch (Exception e) {
                // Communication or parsing failed - we'll populate the error and send back our own payload.
                FMSWebserviceCommonResponsePayload errorPayload = new FMSWebserviceCommonResponsePayload();
                errorPayload.success = false;
                errorPayload.error = new FMSWebserviceCommonResponsePayload.Error();
                errorPayload.error.type = "internal-error";
                errorPayload.error.description = "An error occurred during communication";
                errorPayload.error.details = errorPayload.error.description;
                listener.documentCompletionsDidFail(request, errorPayload);
            }
        }).start();
    }

    /**
     * Posts the activation request to activatecode, wrapped with the current user's environment;
     * like the other user-scoped builders it reads TPAuthSession on the caller's thread.
     */
    private static Request getActivateCodeRequest(Uri baseURL, TPActivateCodeRequest activateCodeRequest) {
        Request.Builder builder = commonBuilderForURL(Uri.withAppendedPath(baseURL, "activatecode"));

        TPEnvironment env = new TPEnvironment(TPAuthSession.getInstance().getUser().getIdentifier());
        FMSWebserviceCommonRequestPayload payload = new FMSWebserviceCommonRequestPayload(env);
        payload.request = activateCodeRequest;
        String jsonString = new Gson().toJson(payload);

        builder.post(RequestBody.create(MediaType.parse(JSON_MEDIA_TYPE), jsonString));
        return builder.build();
    }

    public static void sendActivateCodeRequest(TPActivateCodeRequest request, TPActivateCodeResponseListener listener) {

        // The base URL here comes from TP.getServerUrl() rather than from the TouchpointControl
        // getBaseURL() used by the other payload-based sends, so changing TouchpointControl's base
        // URL does not redirect this call.
        Request builtRequest = getActivateCodeRequest(TP.getServerUrl(), request);

        new Thread(() -> {

            try {
                OkHttpClient client = new OkHttpClient();

                Response response = client.newCall(builtRequest).execute();
                String jsonResponse = response.body().string();

                Gson gson = new Gson();

                if (response.isSuccessful()) {

                    // On success only the inner response object goes to activateCodeWasSuccessful;
                    // on success false the whole payload goes to activateCodeDidFail so the
                    // listener can read its error.
                    TPActivateCodeResponsePayload responsePayload = gson.fromJson(jsonResponse, TPActivateCodeResponsePayload.class);
                    if (responsePayload.success) {

                        listener.activateCodeWasSuccessful(request, responsePayload.response);
                    } else {

                        listener.activateCodeDidFail(request, responsePayload);
                    }
                } else {

                    // Handle error responses
                    listener.activateCodeDidFail(request, gson.fromJson(jsonResponse, FMSWebserviceCommonResponsePayload.class));
                }
            } catch (Exception e) {

                // Communication or parsing failed - we'll populate the error and send back our own payload.
                FMSWebserviceCommonResponsePayload errorPayload = new FMSWebserviceCommonResponsePayload();
                errorPayload.success = false;
                errorPayload.error = new FMSWebserviceCommonResponsePayload.Error();
                errorPayload.error.type = "internal-error";
                errorPayload.error.description = "An error occurred during communication";
                errorPayload.error.details = errorPayload.error.description;
                listener.activateCodeDidFail(request, errorPayload);
            }
        }).start();
    }

    /**
     * Builds the environment with a null identifier and does not read TPAuthSession, so
     * authentication can be requested when no user is set yet.
     */
    private static Request getAuthenticationRequest(Uri baseURL, TPAuthenticationRequest authenticationRequest) {
        Request.Builder builder = commonBuilderForURL(Uri.withAppendedPath(baseURL, "authenticate"));
        TPEnvironment env = new TPEnvironment(null);
        FMSWebserviceCommonRequestPayload payload = new FMSWebserviceCommonRequestPayload(env);
        payload.request = authenticationRequest;
        String jsonString = new Gson().toJson(payload);

        builder.post(RequestBody.create(MediaType.parse(JSON_MEDIA_TYPE), jsonString));
        return builder.build();
    }

    /**
     * Follows the same success, server-failure and internal-error routes as
     * sendDocumentCompletionRequest, passing the decoded response to authenticationWasSuccessful.
     */
    public static void sendAuthenticationRequest(TPAuthenticationRequest request, TPAuthenticationResponseListener listener) {

        Request builtRequest = getAuthenticationRequest(TouchpointControl.touchpointControl().getBaseURL(), request);

        new Thread(() -> {
            try {
                OkHttpClient client = new OkHttpClient();
                Response response = client.newCall(builtRequest).execute();
                String jsonResponse = response.body().string();

                Gson gson = new Gson();
                if (response.isSuccessful()) {

                    TPAuthenticationResponsePayload responsePayload = gson.fromJson(jsonResponse, TPAuthenticationResponsePayload.class);
                    if (responsePayload.success) {
                        listener.authenticationWasSuccessful(request, responsePayload.response);
                    } else {

                        listener.authenticationDidFail(request, responsePayload);
                    }
                } else {

                    // Handle error responses
                    listener.authenticationDidFail(request, gson.fromJson(jsonResponse, FMSWebserviceCommonResponsePayload.class));
                }
            } catch (Exception ignored) {

                // Communication or parsing failed - we'll populate the error and send back our own payload.
                FMSWebserviceCommonResponsePayload errorPayload = new FMSWebserviceCommonResponsePayload();
                errorPayload.success = false;
                errorPayload.error = new FMSWebserviceCommonResponsePayload.Error();
                errorPayload.error.type = "internal-error";
                errorPayload.error.description = "An error occurred during communication";
                errorPayload.error.details = errorPayload.error.description;
                listener.authenticationDidFail(request, errorPayload);
            }
        }).start();
    }

    /**
     * Posts to reset-password without touching TPAuthSession; the body actually sent is the flat
     * object built below.
     */
    private static Request getResetPasswordRequest(Uri baseURL, String email) {

        Request.Builder builder = commonBuilderForURL(Uri.withAppendedPath(baseURL, "reset-password"));

        TPEnvironment env = new TPEnvironment(null);
        FMSWebserviceCommonRequestPayload payload = new FMSWebserviceCommonRequestPayload(env);
        TPPasswordResetRequest resetPasswordRequest = new TPPasswordResetRequest();
        resetPasswordRequest.email = email;
        payload.request = resetPasswordRequest;
        // This Gson string is only a fallback: it is replaced below and is sent only if building
        // the flat object throws.
        String jsonString = new Gson().toJson(payload);

        // The body sent is a flat object with just the email and device id.
        try {
            JSONObject payloadObject = new JSONObject();
            payloadObject.put("email", email);
            // The device id comes from FMSDevice.getSubscriptionId(), the same source the
            // hand-built bodies of the likes, index, index-identifier and subscription requests
            // use.
            payloadObject.put("deviceid", FMSDevice.getSubscriptionId());
            jsonString = payloadObject.toString();
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }

        builder.post(RequestBody.create(MediaType.parse(JSON_MEDIA_TYPE), jsonString));
        return builder.build();
    }

    /**
     * Unlike the other sends, the body is decoded before the status is checked, and success needs
     * both a 2xx status and success true. The callbacks carry no email or request, so a listener
     * handling several resets cannot tell them apart from the callback alone.
     */
    public static void sendResetPasswordRequest(String email, TPPasswordResetResponseListener listener) {

        Request builtRequest = getResetPasswordRequest(TouchpointControl.touchpointControl().getBaseURL(), email);

        new Thread(() -> {
            try {
                OkHttpClient client = new OkHttpClient();
                Response response = client.newCall(builtRequest).execute();
                String jsonResponse = response.body().string();
                Gson gson = new Gson();
                // Example: a 500 reply with an empty body decodes to null, isSuccessful() is false
                // so the && stops before reading success, and passwordResetDidFail receives null;
                // a 200 reply with an empty body instead throws on .success and ends in the
                // internal-error payload.
                FMSWebserviceCommonResponsePayload responsePayload = gson.fromJson(jsonResponse, FMSWebserviceCommonResponsePayload.class);
                if (response.isSuccessful() && responsePayload.success) {
                    listener.passwordResetWasSuccessful();
                } else {
                    listener.passwordResetDidFail(responsePayload);
                }
            } catch (Exception ignored) {

                // Communication or parsing failed - we'll populate the error and send back our own payload.
                FMSWebserviceCommonResponsePayload errorPayload = new FMSWebserviceCommonResponsePayload();
                errorPayload.success = false;
                errorPayload.error = new FMSWebserviceCommonResponsePayload.Error();
                errorPayload.error.type = "internal-error";
                errorPayload.error.description = "An error occurred during communication";
                errorPayload.error.details = errorPayload.error.description;
                listener.passwordResetDidFail(errorPayload);
            }
        }).start();
    }

    /**
     * Posts a TPLoginLinkRequest carrying only the email to request-login-link; the environment
     * has no user identifier, so no session is needed.
     */
    private static Request getLoginLinkRequest(Uri baseURL, String email) {
        Request.Builder builder = commonBuilderForURL(Uri.withAppendedPath(baseURL, "request-login-link"));

        TPEnvironment env = new TPEnvironment(null);
        FMSWebserviceCommonRequestPayload payload = new FMSWebserviceCommonRequestPayload(env);
        TPLoginLinkRequest loginLinkRequest = new TPLoginLinkRequest();
        loginLinkRequest.email = email;
        payload.request = loginLinkRequest;
        String jsonString = new Gson().toJson(payload);

        builder.post(RequestBody.create(MediaType.parse(JSON_MEDIA_TYPE), jsonString));
        return builder.build();
    }

    /**
     * Same three outcomes as the other payload-based sends, but the callbacks receive no request
     * object, only the decoded response or the failure payload.
     */
    public static void sendLoginLinkRequest(String email, TPLoginLinkResponseListener listener) {

        Request builtRequest = getLoginLinkRequest(TouchpointControl.touchpointControl().getBaseURL(), email);

        new Thread(() -> {
            try {
                OkHttpClient client = new OkHttpClient();

                Response response = client.newCall(builtRequest).execute();
                String jsonResponse = response.body().string();

                Gson gson = new Gson();
                if (response.isSuccessful()) {
                    TPLoginLinkResponsePayload responsePayload = gson.fromJson(jsonResponse, TPLoginLinkResponsePayload.class);
                    if (responsePayload.success) {
                        listener.loginLinkRequestWasSuccessful(responsePayload.response);
                    } else {
                        listener.loginLinkRequestDidFail(responsePayload);
                    }
                } else {

                    // Handle error responses
                    listener.loginLinkRequestDidFail(gson.fromJson(jsonResponse, FMSWebserviceCommonResponsePayload.class));
                }
            } catch (Exception e) {

                // Communication or parsing failed - we'll populate the error and send back our own payload.
                FMSWebserviceCommonResponsePayload errorPayload = new FMSWebserviceCommonResponsePayload();
                errorPayload.success = false;
                errorPayload.error = new FMSWebserviceCommonResponsePayload.Error();
                errorPayload.error.type = "internal-error";
                errorPayload.error.description = "An error occurred during communication";
                errorPayload.error.details = errorPayload.error.description;
                listener.loginLinkRequestDidFail(errorPayload);
            }
        }).start();
    }

    /**
     * Identical to getAuthenticationRequest except for the create-account path, so both send the
     * same TPAuthenticationRequest shape.
     */
    private static Request getCreateAccountRequest(Uri baseURL, TPAuthenticationRequest authenticationRequest) {
        Request.Builder builder = commonBuilderForURL(Uri.withAppendedPath(baseURL, "create-account"));
        TPEnvironment env = new TPEnvironment(null);
        FMSWebserviceCommonRequestPayload payload = new FMSWebserviceCommonRequestPayload(env);
        payload.request = authenticationRequest;
        String jsonString = new Gson().toJson(payload);

        builder.post(RequestBody.create(MediaType.parse(JSON_MEDIA_TYPE), jsonString));
        return builder.build();
    }

    /**
     * Reports through TPAuthenticationResponseListener, the same callbacks as
     * sendAuthenticationRequest, so a listener shared by both cannot tell from the callback which
     * call finished. Each decided branch returns, and everything else falls through to the
     * synthesized failure after the try.
     */
    public static void sendCreateAccountRequest(TPAuthenticationRequest request, TPAuthenticationResponseListener listener) {

        Request builtRequest = getCreateAccountRequest(TouchpointControl.touchpointControl().getBaseURL(), request);

        new Thread(() -> {
            try {
                OkHttpClient client = new OkHttpClient();

                Response response = client.newCall(builtRequest).execute();
                String jsonResponse = response.body().string();

                Gson gson = new Gson();
                if (response.isSuccessful()) {
                    TPAuthenticationResponsePayload responsePayload = gson.fromJson(jsonResponse, TPAuthenticationResponsePayload.class);
                    if (responsePayload.success) {
                        listener.authenticationWasSuccessful(request, responsePayload.response);
                        // Returning here keeps the fallback failure below from also being reported
                        // after a success.
                        return;
                    }
                } else {
                    // Handle error responses
                    FMSWebserviceCommonResponsePayload responsePayload = gson.fromJson(jsonResponse, FMSWebserviceCommonResponsePayload.class);
                    listener.authenticationDidFail(request, responsePayload);
                    // A non-2xx reply reports the server's payload and returns; an empty body
                    // decodes to null and is passed on as null.
                    return;
                }
            } catch (Exception ignored) {
            }

            // Otherwise we'll populate the error and send back our own payload.
            FMSWebserviceCommonResponsePayload errorPayload = new FMSWebserviceCommonResponsePayload();
            // Reached on any exception and also on a 2xx reply whose payload has success false: a
            // 200 body with success false skips the early return in the success branch and ends
            // here, so the listener gets the internal-error payload instead of the server's own
            // error. An exception thrown by authenticationWasSuccessful also ends here, after that
            // callback has run.
            errorPayload.success = false;
            errorPayload.error = new FMSWebserviceCommonResponsePayload.Error();
            errorPayload.error.type = "internal-error";
            errorPayload.error.description = "An error occurred during communication";
            errorPayload.error.details = errorPayload.error.description;

            listener.authenticationDidFail(request, errorPayload);
        }).start();
    }

    /**
     * Same body as the authentication and create-account builders, posted to request-invite.
     */
    private static Request getRequestInviteRequest(Uri baseURL, TPAuthenticationRequest authenticationRequest) {

        Request.Builder builder = commonBuilderForURL(Uri.withAppendedPath(baseURL, "request-invite"));

        TPEnvironment env = new TPEnvironment(null);
        FMSWebserviceCommonRequestPayload payload = new FMSWebserviceCommonRequestPayload(env);
        payload.request = authenticationRequest;
        String jsonString = new Gson().toJson(payload);

        builder.post(RequestBody.create(MediaType.parse(JSON_MEDIA_TYPE), jsonString));
        return builder.build();
    }

    /**
     * Same control flow as sendCreateAccountRequest, reporting through
     * TPRequestInviteResponseListener with the decoded authentication response on success.
     */
    public static void sendRequestInviteRequest(TPAuthenticationRequest request, TPRequestInviteResponseListener listener) {

        Request builtRequest = getRequestInviteRequest(TouchpointControl.touchpointControl().getBaseURL(), request);

        new Thread(() -> {
            try {
                // Send the payload
                OkHttpClient client = new OkHttpClient();

                Response response = client.newCall(builtRequest).execute();
                String jsonResponse = response.body().string();
                Gson gson = new Gson();
                if (response.isSuccessful()) {
                    TPAuthenticationResponsePayload responsePayload = gson.fromJson(jsonResponse, TPAuthenticationResponsePayload.class);
                    if (responsePayload.success) {
                        listener.requestInviteWasSuccessful(request, responsePayload.response);
                        return;
                    }
                } else {
                    FMSWebserviceCommonResponsePayload responsePayload = gson.fromJson(jsonResponse, FMSWebserviceCommonResponsePayload.class);
                    listener.requestInviteDidFail(request, responsePayload);
                    return;
                }
            } catch (Exception ignored) {
            }

            // Otherwise we'll populate the error and send back our own payload.
            FMSWebserviceCommonResponsePayload errorPayload = new FMSWebserviceCommonResponsePayload();
            // As in sendCreateAccountRequest, a 2xx reply with success false also ends here, so
            // the server's own error is replaced by the internal-error payload.
            errorPayload.success = false;
            errorPayload.error = new FMSWebserviceCommonResponsePayload.Error();
            errorPayload.error.type = "internal-error";
            errorPayload.error.description = "An error occurred during communication";
            errorPayload.error.details = errorPayload.error.description;

            listener.requestInviteDidFail(request, errorPayload);
        }).start();
    }

    /**
     * Fetches the Touchpoint server's TOS version and passes it to the listener (null on error).
     */
    public static void fetchTermsOfServiceVersion(final TPTermsOfServiceVersionResponseListener listener) {

        // When FMSUtils.isOnline() is false nothing is sent and the listener is never called, not
        // even with null, so callers waiting on completion cannot rely on it firing.
        if (FMSUtils.isOnline()) {
            // appendPath adds tos-version as a path segment, giving base/tos-version; the request
            // is a plain GET without the JSON headers from commonBuilderForURL.
            Uri tosVersionURL = TouchpointControl.touchpointControl().getBaseURL().buildUpon()
                    .appendPath("tos-version")
                    .build();

            final Request request = new Request.Builder()
                    .get()
                    .url(tosVersionURL.toString())
                    .build();

            // A new OkhttpClientServerFactory is made per call, and the outcome arrives through
            // the two ResponseListener methods below rather than a thread started here.
            OkhttpClientServerFactory sessionManager = new OkhttpClientServerFactory();
            sessionManager.sendRequest(request, new com.zalnolin.fmslib.net.ResponseListener() {
                @Override
                public void onResponseReceivedSuccess(InputStream content) {

                    // The body is passed on as text with no JSON decoding or validation, so
                    // whatever the server returned is what the listener receives as the version.
                    String result = FMSUtils.stringFromInputStream(content);
                    listener.completion(result);
                }

                @Override
                public void onResponseReceivedError(String details) {

                    // The details go only to the log; the listener learns of the failure just from
                    // the null result below.
                    FMSLog.e("fetchTermsOfServiceVersion: " + details);

                    listener.completion(null);  // This is the error case.
                }
            });
        }
    }

    /**
     * Downloads the TOS, saves it for the given version, copies it as the latest TOS and then runs the callback.
     *
     * @param version:   the TOS version the downloaded text is saved under
     */
    public static void fetchTermsOfService(final String version, final Runnable callback) {

        // Offline, nothing is fetched and the callback never runs; the same holds when the
        // download, a file step or the server reply fails.
        if (FMSUtils.isOnline()) {
            Uri tosVersionURL = TouchpointControl.touchpointControl().getBaseURL().buildUpon()
                    .appendPath("tos")
                    .build();

            final Request request = new Request.Builder()
                    .get()
                    .url(tosVersionURL.toString())
                    .build();

            OkhttpClientServerFactory sessionManager = new OkhttpClientServerFactory();
            sessionManager.sendRequest(request, new com.zalnolin.fmslib.net.ResponseListener() {
                @Override
                public void onResponseReceivedSuccess(InputStream content) {

                    try {
                        String result = FMSUtils.stringFromInputStream(content);

                        // The versioned file is written first because it is the source of the copy
                        // to the latest-TOS file; the callback runs only after both file steps
                        // succeed.
                        File tosFile = TP.fileForTermsOfServiceWithVersion(version);
                        FMSFile.saveStringToFile(tosFile, result);
                        FMSFile.copyFile(tosFile, TP.fileForLatestTermsOfService());
                        callback.run();

                    } catch (Throwable e) {
                        // Any Throwable from reading, saving, copying or from the callback itself
                        // is only logged, so a failure after the save can leave the versioned file
                        // written while the callback never runs.
                        FMSLog.e("fetchTermsOfService", e);
                    }
                }

                @Override
                public void onResponseReceivedError(String details) {

                    // The error is only logged and the callback is skipped, so callers see failure
                    // only as the absence of the callback.
                    FMSLog.e("fetchTermsOfService: " + details);
                }
            });
        }
    }

    ////////////////////
    //
    //  Like
    //
    ////////////////////

    private static Request getLikesRequest(Uri baseURL) {
        // Posts a hand-built object with the user identifier and device id to likes, under a base
        // URL supplied by the caller rather than taken from TouchpointControl.
        Request.Builder builder = commonBuilderForURL(Uri.withAppendedPath(baseURL, "likes"));
        JSONObject object;
        try {
            object = new JSONObject();
            String deviceid = FMSDevice.getSubscriptionId();
            String identifier;
            identifier = TPAuthSession.getInstance().getUser().getIdentifier();
            object.put("identifier", identifier);
            object.put("deviceid", deviceid);
            builder.post(RequestBody.create(MediaType.parse(JSON_MEDIA_TYPE), object.toString()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return builder.build();
    }

    /**
     * Only a reply whose JSON has success true reaches the listener; an offline device, a false or
     * missing success flag, a non-JSON body or any exception ends silently, since only
     * likesWasSuccessful is ever called.
     */
    public static void sendLikesRequest(Uri baseURL, TPLikesResponseListener listener) {
        if (FMSUtils.isOnline()) {
            Request request = getLikesRequest(baseURL);
            new Thread(() -> {
                try {
                    OkHttpClient client = new OkHttpClient();
                    Response response = client.newCall(request).execute();
                    String jsonResponse = response.body().string();
                    JSONObject jsonObject = new JSONObject(jsonResponse);
                    // optBoolean returns false when success is missing or cannot be read as a
                    // boolean, so such replies are dropped like failures; the whole decoded object
                    // is passed on, not a field of it.
                    if (jsonObject.optBoolean("success")) {
                        listener.likesWasSuccessful(jsonObject);
                    }
                } catch (Exception e) {
                }
            }).start();
        }
    }

    ////////////////////
    //
    //  Authids
    //
    ////////////////////

    private static Request getAuthidsRequest(Uri baseURL) {
        // Sends the common payload with the current user's environment and a new, unfilled
        // FMSWebserviceRequest as its request.
        Request.Builder builder = commonBuilderForURL(Uri.withAppendedPath(baseURL, "authids"));
        String identifier = TPAuthSession.getInstance().getUser().getIdentifier();
        TPEnvironment env = new TPEnvironment(identifier);
        FMSWebserviceCommonRequestPayload payload = new FMSWebserviceCommonRequestPayload(env);
        payload.request = new FMSWebserviceRequest();
        String jsonString = new Gson().toJson(payload);

        builder.post(RequestBody.create(MediaType.parse(JSON_MEDIA_TYPE), jsonString));
        return builder.build();
    }

    /**
     * On success true, passes payload.response.authids to the listener; a null payload or response
     * throws inside the try and, like every other failure, is swallowed with no callback.
     */
    public static void sendAuthidsRequest(Uri baseURL, TPAuthidsResponseListener listener) {
        if (FMSUtils.isOnline()) {
            Request request = getAuthidsRequest(baseURL);
            new Thread(() -> {
                try {
                    OkHttpClient client = new OkHttpClient();
                    Response response = client.newCall(request).execute();
                    String jsonResponse = response.body().string();
                    TPAuthIdsResponsePayload payload = new Gson().fromJson(jsonResponse, TPAuthIdsResponsePayload.class);
                    if (payload.success) {
                        listener.authidsWasSuccessful(payload.response.authids);
                    }
                } catch (Exception e) {
                }
            }).start();
        }
    }

    ////////////////////
    //
    //  Index Identifier
    //
    ////////////////////

    private static Request getIndexIdentifierRequest(Uri baseURL) {
        // Same body as the likes request plus mode, taken from TouchpointControl's current
        // touchpoint mode.
        Request.Builder builder = commonBuilderForURL(Uri.withAppendedPath(baseURL, "index-identifier"));
        JSONObject object;
        try {
            object = new JSONObject();
            String deviceid = FMSDevice.getSubscriptionId();
            String identifier;
            identifier = TPAuthSession.getInstance().getUser().getIdentifier();
            object.put("identifier", identifier);
            object.put("deviceid", deviceid);
            // ordinal() is the constant's position in its enum declaration, so the number sent
            // changes if the enum's constants are reordered; for example, a mode declared second
            // is sent as 1.
            object.put("mode", TouchpointControl.touchpointControl().getTouchpointMode().ordinal());
            builder.post(RequestBody.create(MediaType.parse(JSON_MEDIA_TYPE), object.toString()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return builder.build();
    }

    public static void sendIndexIdentifierRequest(Uri baseURL, TPIndexIdentifierResponseListener listener) {
        if (FMSUtils.isOnline()) {
            Request request = getIndexIdentifierRequest(baseURL);
            new Thread(() -> {
                try {
                    OkHttpClient client = new OkHttpClient();
                    Response response = client.newCall(request).execute();
                    String jsonResponse = response.body().string();
                    JSONObject jsonObject = new JSONObject(jsonResponse);
                    if (jsonObject.optBoolean("success")) {
                        // getString throws JSONException when identifier is missing, which the
                        // empty catch swallows, so a success reply without an identifier produces
                        // no callback.
                        listener.indexIdentifierWasSuccessful(jsonObject.getString("identifier"));
                    }
                } catch (Exception e) {
                }
            }).start();
        }
    }

    ////////////////////
    //
    //  Index
    //
    /////////////////////

    private static Request getIndexRequest(Uri baseURL) {
        // Same identifier and device id body as the likes request, posted to index.
        Request.Builder builder = commonBuilderForURL(Uri.withAppendedPath(baseURL, "index"));
        JSONObject object;
        try {
            object = new JSONObject();
            String deviceid = FMSDevice.getSubscriptionId();
            String identifier;
            identifier = TPAuthSession.getInstance().getUser().getIdentifier();
            object.put("identifier", identifier);
            object.put("deviceid", deviceid);
            builder.post(RequestBody.create(MediaType.parse(JSON_MEDIA_TYPE), object.toString()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return builder.build();
    }

    /**
     * Unlike likes and authids this reports failure: a false success flag or any exception calls
     * indexDidFail. Offline, though, nothing is sent and neither callback runs.
     */
    public static void sendIndexRequest(Uri baseURL, TPIndexResponseListener listener) {
        if (FMSUtils.isOnline()) {
            Request request = getIndexRequest(baseURL);
            new Thread(() -> {
                try {
                    OkHttpClient client = new OkHttpClient();
                    Response response = client.newCall(request).execute();
                    String jsonResponse = response.body().string();
                    JSONObject jsonObject = new JSONObject(jsonResponse);
                    if (jsonObject.optBoolean("success")) {
                        listener.indexWasSuccessful(jsonObject);
                    } else {
                        listener.indexDidFail();
                    }
                } catch (Exception e) {
                    // indexWasSuccessful is called inside the try, so an exception it throws also
                    // leads to indexDidFail here.
                    listener.indexDidFail();
                }
            }).start();
        }
    }

    ////////////////////
    //
    //  Notification Subscriptions
    //
    ////////////////////

    private static Request getUpdateSubscriptionsRequest(Uri baseURL, JSONArray categories) {
        // Two appends give base/notifications/subscribe.
        Uri uri = Uri.withAppendedPath(baseURL, "notifications");
        uri = Uri.withAppendedPath(uri, "subscribe");
        Request.Builder builder = commonBuilderForURL(uri);
        JSONObject object;
        try {
            object = new JSONObject();
            String identifier;
            identifier = TPAuthSession.getInstance().getUser().getIdentifier();
            String deviceid = FMSDevice.getSubscriptionId();
            object.put("identifier", identifier);
            object.put("deviceid", deviceid);
            // put() with a JSONArray nests the categories as a real array in the body, unlike the
            // string stored under form-data in sendSubmitFormRequest.
            object.put("categories", categories);
            builder.post(RequestBody.create(MediaType.parse(JSON_MEDIA_TYPE), object.toString()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return builder.build();
    }

    /**
     * Takes its base URL from TouchpointControl, unlike the likes, authids, index and
     * index-identifier sends, which take it from the caller. Offline, no request is made and
     * neither callback runs.
     */
    public static void sendUpdateSubscriptionsRequest(JSONArray categories, TPCategorySubscriptionResponseListener listener) {
        if (FMSUtils.isOnline()) {
            Request request = getUpdateSubscriptionsRequest(TouchpointControl.touchpointControl().getBaseURL(), categories);
            new Thread(() -> {
                try {
                    OkHttpClient client = new OkHttpClient();
                    Response response = client.newCall(request).execute();
                    String jsonResponse = response.body().string();
                    JSONObject jsonObject = new JSONObject(jsonResponse);
                    if (jsonObject.optBoolean("success")) {
                        listener.categorySubscriptionWasSuccessful();
                    } else {
                        // A reply whose success flag is false or absent is reported with this
                        // fixed message; the server's own error text is not read.
                        listener.categorySubscriptionDidFail("Unexpected server response");
                    }
                } catch (Exception e) {
                    // String concatenation turns a null exception message into the text "null", so
                    // the listener always gets a non-null string.
                    listener.categorySubscriptionDidFail(""+e.getMessage());
                }
            }).start();
        }
    }
}
