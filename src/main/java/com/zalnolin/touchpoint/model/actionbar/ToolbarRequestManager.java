/*
 * Builds OkHttp requests for the location web service. Each request goes to the Touchpoint base
 * URL plus a service path segment, with JSON accept and content headers and a subscription key
 * taken from a string resource. GET and POST variants cover the city list, the service codes and
 * setting the user's preferred location. Requests are only built here; sending them is left to the
 * caller.
 */
package com.zalnolin.touchpoint.model.actionbar;

import android.net.Uri;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonRequestPayload;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.TouchpointControl;
import com.zalnolin.touchpoint.authsession.TPAuthSession;
import com.zalnolin.touchpoint.net.TPEnvironment;
import com.zalnolin.touchpoint.net.TPSetPreferredLocationRequest;
import com.google.gson.Gson;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

public class ToolbarRequestManager {
    /**
     * Each constant is the path segment appended to the base URL for one service.
     */
    private final static String kRequestServiceCodes = "services";
    private final static String kRequestStoreLocations = "location-cities";
    private final static String kRequestFindAStore = "find-a-location";
    private final static String kRequestStoreDetails = "location-details";
    private final static String kRequestSetPreferedLocation = "set-preferred-location";

    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * The key and base URL are read on every call, so changes to either apply to the next request.
     */
    static private Request.Builder builderForService (String serviceName) {
        FMSApplication app = FMSApplication.getInstance();
        String subscriptionKey = app.getString(R.string.location_services_subscription_key);

        Uri u = TouchpointControl.touchpointControl().getBaseURL();
        // appendPath adds one encoded segment, so a base path of /api becomes
        // /api/location-cities.
        u = u.buildUpon().appendPath(serviceName).build();

        // header() replaces any earlier Accept value; addHeader() appends, so the other headers
        // are added without removing existing ones.
        return new Request.Builder()
                .url(u.toString())
                .header("Accept", "application/json")
                .addHeader("Content-Type", "application/json; charset=UTF-8")
                .addHeader("CONNECTION", "keep-alive")
                .addHeader("X-Accept", "application/json")
                .addHeader("Ocp-Apim-Subscription-Key", subscriptionKey);
    }

    public static Request getStoreLocations() {
        return builderForService(kRequestStoreLocations)
                .get()
                .build();
    }

    public static Request postPreferredLocation(String locationId) {
        String json = createJsonRequestForPreferredLocation(locationId);

        return builderForService(kRequestSetPreferedLocation)
                .post(RequestBody.create(JSON, json))
                .build();
    }

    /**
     * Wraps the location ID in the common payload, together with an environment built from the
     * signed-in user's identifier, and serialises it with Gson. This requires a current user in
     * TPAuthSession.
     */
    public static String createJsonRequestForPreferredLocation(String locationId) {
        FMSWebserviceCommonRequestPayload request = new FMSWebserviceCommonRequestPayload(
                new TPEnvironment(TPAuthSession.getInstance().getUser().getIdentifier()));
        TPSetPreferredLocationRequest locationRequest = new TPSetPreferredLocationRequest();
        locationRequest.location = locationId;
        request.request = locationRequest;
        String json = new Gson().toJson(request);
        return json;
    }



    /**
     * The body is an empty JSON object, because this service takes no parameters.
     */
    public static Request postServiceCodes() {
        return builderForService(kRequestServiceCodes)
                .post(RequestBody.create(JSON, "{}"))
                .build();
    }
}
