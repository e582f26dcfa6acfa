/*
 * Fetches the library list as a JSON string and hands it to the caller through
 * LibraryListCallbacks. A response under a day old is served from a cache file, with its save time
 * kept in preferences; otherwise, when online, a POST is sent and the successful body is cached
 * before delivery. Network results are posted back through a Handler created on the calling
 * thread, while cache hits and the offline error are delivered synchronously.
 */
package com.zalnolin.touchpoint.model;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.FMSFile;
import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.net.OkhttpClientServerFactory;
import com.zalnolin.fmslib.net.ResponseListener;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.TouchpointControl;
import com.zalnolin.touchpoint.authsession.TPAuthSession;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class TPLibraryListHelper {

    public static final String PREFS_CACHED_LIST = "libraryListCachedFlag";

    private final Context context;
    private final LibraryListCallbacks libraryListCallbacks;

    public TPLibraryListHelper(Context context, LibraryListCallbacks callbacks) {
        this.context = context;
        this.libraryListCallbacks = callbacks;
    }

    private static File fileForCachedResponse() {
        return new File(FMSApplication.getInstance().getCacheDir(), "cachedList.cached");
    }

    /**
     * Removing the timestamp alone would already make isCachedListAvailable fail; the file is
     * deleted as well.
     */
    public static void clearCache() {
        FMSPreferences.removePreference(FMSPreferences.DEFAULT_PREFERENCES_NAME, PREFS_CACHED_LIST);
        FMSFile.deleteFiles(fileForCachedResponse());
    }

    /**
     * Must run on a thread with a Looper, since new Handler() below binds to the calling thread's
     * Looper. Cache hits skip onStartFetching and call onListFetching directly.
     */
    public void fetchLibraryList() {
        if (isCachedListAvailable()) {
            libraryListCallbacks.onListFetching(getResponseFromCache());
            return;
        }

        if (FMSUtils.isOnline()) {
            libraryListCallbacks.onStartFetching();
            OkhttpClientServerFactory factory = new OkhttpClientServerFactory();
            TouchpointControl control = TouchpointControl.touchpointControl();
            Uri libraryListUri = control.getBaseURL();

            final Handler handler = new Handler();
            ResponseListener responseListener = new ResponseListener()
            {
                @Override
                public void onResponseReceivedSuccess(InputStream responseStream) {
                    // An interrupted worker returns without any callback, so the caller sees
                    // neither success nor error.
                    if (Thread.currentThread().isInterrupted()) return;
                    String value;
                    try {
                        value = FMSUtils.stringFromInputStream(responseStream);

                        // An empty body is treated as an error so it is never cached.
                        if (value.length() == 0) {
                            throw new Exception("Empty response");
                        }
                    }catch (Exception e){
                        handler.post(() -> libraryListCallbacks.onErrorFromFetching(e.getMessage()));
                        e.printStackTrace();
                        return;
                    }

                    // Caching happens on the response thread before the success callback is
                    // posted.
                    cacheResult(value);
                    handler.post(() -> libraryListCallbacks.onListFetching(value));
                }

                @Override
                public void onResponseReceivedError(String errorMessage) {
                    handler.post(() -> libraryListCallbacks.onErrorFromFetching(errorMessage));
                }
            };
            factory.sendRequest(initPostRequest(libraryListUri), responseListener);
        } else {
            libraryListCallbacks.onErrorFromFetching(context.getString(R.string.error_connection));
        }
    }

    /**
     * The timestamp is written before the file, so a failed file write can still leave a fresh
     * timestamp pointing at an old or missing file.
     */
    private void cacheResult(String response) {
        long currentTime = System.currentTimeMillis();
        File file = fileForCachedResponse();
        FMSPreferences.setPreferenceLong(FMSPreferences.DEFAULT_PREFERENCES_NAME, PREFS_CACHED_LIST, currentTime);
        FMSFile.saveStringToFile(file, response);
    }

    private boolean isCachedListAvailable() {
        long prevTime = FMSPreferences.preferenceLong(FMSPreferences.DEFAULT_PREFERENCES_NAME, PREFS_CACHED_LIST);
        // The cached list is valid for less than a day after it was stored
        return prevTime > 0 && TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - prevTime) < 1;
    }

    private String getResponseFromCache() {
        return FMSFile.stringFromFile(fileForCachedResponse());
    }

    /**
     * Posts to the base URL with "libraries" appended, sending the signed-in user's identifier and
     * the device subscription id as the JSON body. If building the body throws, the request is
     * built without one.
     */
    protected Request initPostRequest(Uri libraryListUri){
        Uri finalURL = Uri.withAppendedPath(libraryListUri, "libraries");

        Request.Builder builder = new Request.Builder().url(finalURL.toString());

        builder.header("Accept", "application/json");
        builder.addHeader("Content-Type", "application/json; charset=UTF-8");
        builder.addHeader("CONNECTION", "keep-alive");
        builder.addHeader("X-Accept", "application/json");

        try {
            JSONObject jsonBody = new JSONObject();
            String subscriptionId = FMSDevice.getSubscriptionId();
            jsonBody.put("identifier", TPAuthSession.getInstance().getUser().getIdentifier());
            jsonBody.put("deviceid", subscriptionId);

            MediaType postBody = MediaType.parse("application/json; charset=utf-8");
            builder.post(RequestBody.create(postBody, jsonBody.toString()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return builder.build();
    }

    /**
     * Success and error callbacks from the network path arrive on the thread that called
     * fetchLibraryList.
     */
    public interface LibraryListCallbacks
    {
        void onStartFetching();
        void onErrorFromFetching(String errorMessage);
        void onListFetching(String jsonBody);
    }
}
