package com.zalnolin.fmslib.ui;

import android.net.Uri;
import android.util.Log;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSFile;
import com.zalnolin.fmslib.net.webservice.FMSWebservice;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.File;
import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

/**
 * Queries the kill switch web service and caches the response on disk.
 *
 * To set the app version that is matched on the server, the caller
 * should provide an explicit version string.
 */
public class FMSKillSwitchClient {
    final Uri url;
    final String key;
    final String version;
    final String extra;
    final Map<String, String> headers;
    final int cacheLifetime;

    /**
     * The enumeration of error returned from the kill switch client's query method.
     * Some errors are generated on the server; some are local errors.
     *
     * This is a public enum so callers can switch and trigger different behavior
     * depending on the error.
     */
    public enum Errors {
        /**
         * A HTTP 400 was returned.
         */
        badRequest,

        /**
         * A HTTP 404 was returned.
         */
        notFound,

        /**
         * The HTTP response did not return 200 ... 299.
         */
        requestError,

        /**
         * A network error occurred.
         */
        networkError,

        /**
         * The base URL passed to the kill switch was invalid.
         */
        badURL,

        /**
         * The app version could not be determined.
         */
        missingVersion,

        /**
         * The server response was not an HTTP URL response.
         */
        notHTTPURLResponse,

        /**
         * The server did not return any data when it should have.
         */
        missingData,

        /**
         * The data returned from the server could not be parsed.
         */
        badData;

        @Override
        public String toString() {
            switch (this) {
                case badRequest:
                    return "Server returned a 400";

                case notFound:
                    return "Server returned a 404";

                case requestError:
                    return "Server didn't return 200...299";

                case networkError:
                    return "A network error occurred";

                case badURL:
                    return "The URL used to create the instance is invalid";

                case missingVersion:
                    return "Couldn't determine the app's version";

                case notHTTPURLResponse:
                    return "The server response was not an HTTP URL response";

                case missingData:
                    return "The server did not return any data";

                case badData:
                    return "The data could not be parsed";
            }

            return "An unknown error occurred";
        }
    }

    /**
     * Use this constructor if you want to use the default caching lifetime of four hours.
     *
     * @param url The override URL. If you pass null, the kill switch uses the
     *            default kill switch URL of the FMS web service.
     * @param key The key named registered on the server.
     * @param version The version of the app, or another string used to match
     *                the particular app version that is registered on the
     *                server. For iOS and Android the app's version string
     *                should be used.
     * @param headers Any headers that need to be set in the query.
     */
    public FMSKillSwitchClient(Uri url, String key, String version, Map<String, String> headers) {
        // 4 * 60 * 60 is 14400 seconds, the four hour default.
        this(url, key, version, null, headers, 4 * 60 * 60);
    }

    /**
     * Use this constructor if you want to specify a caching lifetime that is different
     * from the default of four hours.
     *
     * @param url The override URL. If you pass null, the kill switch uses the
     *            default kill switch URL of the FMS web service.
     * @param key The key named registered on the server.
     * @param version The version of the app, or another string used to match
     *                the particular app version that is registered on the
     *                server. For iOS and Android the app's version string
     *                should be used.
     * @param headers Any headers that need to be set in the query.
     * @param cacheLifetime How long, in seconds, a cached response is used.
     */
    public FMSKillSwitchClient(Uri url, String key, String version, Map<String, String> headers, int cacheLifetime) {
        this(url, key, version, null, headers, cacheLifetime);
    }

    /**
     * Use this constructor if you want to use the default caching lifetime of four hours.
     *
     * @param url The override URL. If you pass null, the kill switch uses the
     *            default kill switch URL of the FMS web service.
     * @param key The key named registered on the server.
     * @param version The version of the app, or another string used to match
     *                the particular app version that is registered on the
     *                server. For iOS and Android the app's version string
     *                should be used.
     * @param extra A secondary identifer such as an environment name. If you pass
     *              null, it is not included in the URL.
     * @param headers Any headers that need to be set in the query.
     */
    public FMSKillSwitchClient(Uri url, String key, String version, String extra, Map<String, String> headers) {
        this(url, key, version, extra, headers, 4 * 60 * 60);
    }

    /**
     * Use this constructor if you want to specify a caching lifetime that is different
     * from the default of four hours.
     *
     * @param url The override URL. If you pass null, the kill switch uses the
     *            default kill switch URL of the FMS web service.
     * @param key The key named registered on the server.
     * @param version The version of the app, or another string used to match
     *                the particular app version that is registered on the
     *                server. For iOS and Android the app's version string
     *                should be used.
     * @param extra A secondary identifer such as an environment name. If you pass
     *              null, it is not included in the URL.
     * @param headers Any headers that need to be set in the query.
     * @param cacheLifetime How long, in seconds, a cached response is used.
     */
    public FMSKillSwitchClient(Uri url, String key, String version, String extra, Map<String, String> headers, int cacheLifetime) {
        // A null url falls back to the FMS web service kill switch endpoint built from the
        // configured protocol and hostname.
        Uri tmp = url;
        if (tmp == null) {
            String protocol = FMSWebservice.FMSWebserviceProtocol();
            String hostname = FMSWebservice.FMSWebserviceHostname();
            tmp = Uri.parse(protocol + "://" + hostname + "/miscellaneous/1/killswitch");
        }

        // Query parameters are appended to whatever the base URL already carries, so an override
        // URL may add its own parameters.
        Uri.Builder builder = tmp.buildUpon();
        builder.appendQueryParameter("key", key);
        // A null key or version is passed straight to appendQueryParameter; no check is made here.
        builder.appendQueryParameter("version", version);
        if (extra != null) {
            builder.appendQueryParameter("extra", extra);
        }
        builder.appendQueryParameter("platform", "android");
        // The stored url already includes key, version, extra and platform, so query() uses it
        // without further changes.
        this.url = builder.build();

        this.key = key;
        this.version = version;
        this.extra = extra;
        this.headers = headers;
        this.cacheLifetime = cacheLifetime;
    }

    /**
     * Builds the file path in FMSApplication.getInstance().getCacheDir() for
     * saving and loading the cached response.
     * @return The cached response file.
     */
    private File fileForCachedResponse() {
        // Two clients with the same key and version share one cache file even if their URLs or
        // extra values differ.
        String filename = String.format("killswitch-%s-%s.cached", this.key, this.version);

        // Slashes aren't allowed in a file name
        if (filename.contains("/")) {
            // Only slashes are replaced; other characters in key or version go into the file name
            // unchanged.
            filename = filename.replace('/', '-');
        }

        return new File(FMSApplication.getInstance().getCacheDir(), filename);
    }

    /**
     * Download the response from the server: either a new download, or one
     * that is in cache. The completion is called on the calling thread.
     *
     * @param instance This parameter is an arbitrary object which is passed to
     *                 the completion function. You can use it in any way you
     *                 want, or just use null. It usually should be unique,
     *                 so that if you are multiplexing the KillSwitchClient
     *                 responses in some way, you can test whether the
     *                 instance is from the query you are waiting for.
     * @param completion The function to call when the query is finished.
     */
    public void query(Object instance, FMSKillSwitchCompletion completion) {
        // The cache file name depends only on key and version, so clients that differ only in URL,
        // extra or headers share one cached response.
        File cache = fileForCachedResponse();
        Date now = new Date();
        if (cache.exists()) {
            // Expiry is the file's modification time plus cacheLifetime seconds; the
            // multiplication is done in long so large lifetimes don't overflow int. For example,
            // the default 14400 seconds gives 14,400,000 ms after the last write.
            Date cacheExpiration = new Date(cache.lastModified() + (this.cacheLifetime * 1000L));
            if (cacheExpiration.after(now)) {
                // Any failure to read or parse the cached file falls through to a network query,
                // whose successful response overwrites the file.
                try {
                    String cached = FMSFile.stringFromFile(cache);
                    JSONObject json = new JSONObject(cached);
                    FMSKillSwitchResponse response = new FMSKillSwitchResponse(json);
                    completion.result(instance, response);
                    return;
                } catch (Exception e) {
                    // If we can't load the cache, we'll make a query and overwrite whatever's there
                }
            }
        }

        // query() runs the request synchronously on the calling thread, so it must not be called
        // on the main thread.
        Log.d("FMSKillSwitchClient", "Querying " + this.url.toString());

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(this.url.toString());
        // Headers whose value is null are skipped rather than sent.
        if (this.headers != null) {
            for (String key : this.headers.keySet()) {
                String value = this.headers.get(key);
                if (value != null) {
                    requestBuilder.addHeader(key, value);
                }
            }
        }

        Request request = requestBuilder.build();
        OkHttpClient client = FMSApplication.getInstance().sharedHttpClient();

        try {
            // execute() blocks until the response arrives or an exception is thrown.
            Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                ResponseBody responseBody = response.body();
                // contentLength() is -1 when the length is unknown, so only a declared zero length
                // counts as no data.
                if (responseBody != null && responseBody.contentLength() != 0) {
                    try {
                        String responseString = responseBody.string();

                        // The raw body is saved before parsing, so a body that fails to parse is
                        // still cached; the next query within the lifetime fails to parse it and
                        // queries again.
                        FMSFile.saveStringToFile(cache, responseString);

                        JSONObject json = new JSONObject(responseString);
                        FMSKillSwitchResponse killSwitchResponse = new FMSKillSwitchResponse(json);
                        completion.result(instance, killSwitchResponse);

                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Parse failures and cache write failures are both reported as badData.
                        completion.error(instance, Errors.badData);
                        return;
                    }
                }

                completion.error(instance, Errors.missingData);
                return;
            }

            // Any other non-2xx status, including other 4xx and all 5xx codes, maps to
            // requestError.
            Errors err = Errors.requestError;
            int responseCode = response.code();
            if (responseCode == 400) {
                err = Errors.badRequest;
            } else if (responseCode == 404) {
                err = Errors.notFound;
                // Cache an "ok" response so an unknown key or version isn't queried again until the cache expires
                FMSFile.saveStringToFile(cache, "{\"action\":\"ok\"}");
            }

            // On a 404 the caller still gets notFound now; later queries within the lifetime
            // return the cached ok response instead.
            completion.error(instance, err);
            return;
        } catch (Exception e) {
            // execute() throws on network errors, such as a failed name resolution
            completion.error(instance, Errors.networkError);
        }
    }

}
