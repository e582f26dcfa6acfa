/*
 * Stores analytics events in a local SQLite database and sends them to the telemetry web service
 * in batches. The constructor builds the upload URL, checks the app name and opens the database
 * session. add() passes each event's name, component and details to addEntryToDB. On its own
 * thread, addEntryToDB writes the item, component, entry and detail rows, then calls
 * uploadTelemetry. Upload happens only when more than 10 entries are stored, and the sent entries
 * and their details are deleted only after an HTTP 200 with a non-empty body. If database setup
 * fails, telemetrySession stays null and events are dropped.
 */
package com.zalnolin.fmslib.analytics;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSDate;
import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.R;
import com.zalnolin.fmslib.analytics.telemetry.bean.FMSTelemetryComponent;
import com.zalnolin.fmslib.analytics.telemetry.bean.FMSTelemetryDetail;
import com.zalnolin.fmslib.analytics.telemetry.bean.FMSTelemetryEntry;
import com.zalnolin.fmslib.analytics.telemetry.bean.FMSTelemetryItem;
import com.zalnolin.fmslib.net.webservice.FMSWebservice;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FMSTelemetryAnalyticsConsumer implements FMSAnalyticsConsumer {

    /**
     * Used both as a path segment of the upload URL and as the "version" field of the JSON body,
     * so one change affects both.
     */
    private static final int TELEMETRY_VERSION = 1;

    private final Uri telemetryURL;
    private final String appName;
    /**
     * Null when initHelper failed; addEntryToDB and uploadTelemetry test this and return without
     * doing anything.
     */
    private DBTelemetrySession telemetrySession;
    private DBTelemetryMaster mDbTelemetryMaster;
    private DBTelemetryMaster.DevOpenHelper mHelper;

    public FMSTelemetryAnalyticsConsumer() {
        FMSLog.i("FMSTelemetryAnalyticsConsumer created.");
        // Computed once here, so the protocol, hostname and app id are read only at construction.
        this.telemetryURL = getTelemetryURL();
        appName = FMSApplication.getInstance().getString(R.string.app_name);
        // Fails fast unless the host app overrides the library's app_name resource, because the
        // name is sent with every upload.
        if (appName.equals("FIXME"))
            throw new RuntimeException("You need to override R.string.app_name");
        // Exceptions during database setup are swallowed inside initHelper, so construction still
        // succeeds without storage.
        initHelper();
    }

    @Override
    public void add(final FMSAnalyticsEvent e) {
        final String name = e.getAnalyticsEventName();
        final String component = e.getAnalyticsComponent();
        final Map<String, String> details = e.getAnalyticsDetails();
        // Returns right away; the storage and any upload run on a background thread started by
        // addEntryToDB.
        addEntryToDB(name, component, details);
    }

    /**
     * Produces <protocol>://<hostname>/telemetry/<appId>/1/submit. encodedAuthority takes the
     * hostname as given, so a host:port value passes through unchanged.
     */
    private Uri getTelemetryURL() {
        FMSApplication app = FMSApplication.getInstance();
        final Uri.Builder builder = new Uri.Builder();
        builder.scheme(FMSWebservice.FMSWebserviceProtocol());
        builder.encodedAuthority(FMSWebservice.FMSWebserviceHostname());
        builder.appendPath("telemetry");
        builder.appendPath(app.getAppId());
        builder.appendPath(String.valueOf(TELEMETRY_VERSION));
        builder.appendPath("submit");
        return builder.build();
    }


    /**
     * mkdirs' result is ignored; it returns false when the db directory already exists, and the
     * path is returned either way.
     */
    private String getDbPath() {
        FMSApplication app = FMSApplication.getInstance();
        File fullPath = app.getFilesDir();
        fullPath = new File(fullPath, "db");
        fullPath.mkdirs();
        fullPath = new File(fullPath, "FMSTelemetry.db");
        return fullPath.getAbsolutePath();
    }

    /**
     * Runs only while mHelper is null. Any failure resets all three fields to null so that a null
     * telemetrySession alone signals "no storage".
     */
    private void initHelper() {
        if (mHelper == null) {
            try {
                final FMSApplication application = FMSApplication.getInstance();

                mHelper = new DBTelemetryMaster.DevOpenHelper(application, getDbPath(), null);
                // Opening the writable database creates or upgrades the file here, so disk or
                // schema errors surface inside this try.
                final SQLiteDatabase db = mHelper.getWritableDatabase();
                mDbTelemetryMaster = new DBTelemetryMaster(db);
                telemetrySession = mDbTelemetryMaster.newSession();
            } catch(Exception e) {
                mHelper = null;
                mDbTelemetryMaster = null;
                telemetrySession = null;
                e.printStackTrace();
            }

        }
    }

    /**
     * Precondition: a session must exist; otherwise the event is silently discarded.
     */
    private void addEntryToDB(final String entry, final String component, final Map<String, String> details) {
        if (telemetrySession == null) {
            return;
        }

        // One new thread per event, so events have no guaranteed write order and several uploads
        // may be pending at once.
        new Thread() {

            @Override
            public void run() {

                // The item table keeps event names; a row is inserted only when no row with this
                // name is found.
                final FMSTelemetryItem item = telemetrySession.getFmsItemFactory().loadItemByName(entry);
                if ( item == null) {
                    FMSTelemetryItem item1 = new FMSTelemetryItem(entry);
                    telemetrySession.getFmsItemFactory().insert(item1);
                }

                // Component name is the table's primary key, so inserting a name that already
                // exists throws, and that throw is ignored.
                if (component != null) {
                    FMSTelemetryComponent telemetryComponent = new FMSTelemetryComponent(component);
                    try {
                        telemetrySession.getFmsComponetFactory().insert(telemetryComponent);
                    } catch (Throwable ignored) {
                        //cause component already exist;
                    }
                }

                // A null component is stored as "" because the entry DAO binds component with
                // bindString, which rejects null. The identifier is a fresh random UUID, and the
                // date is the current time.
                FMSTelemetryEntry fmsTelemetryEntry = new FMSTelemetryEntry(UUID.randomUUID().toString(), FMSDate.stringFromDate(new Date()), entry, component == null ? "" : component);
                telemetrySession.getFmsEntryFactory().insert(fmsTelemetryEntry);

                // Each map pair becomes one detail row linked by the entry's identifier, all
                // inserted in one transaction. A null key or value makes bindString throw.
                if (details != null && details.size() > 0) {
                    final List<FMSTelemetryDetail> detailsList = new ArrayList<FMSTelemetryDetail>();
                    for (String key:details.keySet()) {
                        detailsList.add(new FMSTelemetryDetail(null, fmsTelemetryEntry.getIdentifier(), key, details.get(key)));
                    }
                    telemetrySession.getFmsDetailsFactory().insertInTx(detailsList);
                }

                // Every added event triggers an upload check; the threshold inside uploadTelemetry
                // decides whether anything is sent.
                uploadTelemetry();
            }
        }.start();
    }

    /**
     * Synchronized because every added event starts its own thread that ends up here.
     */
    private synchronized void uploadTelemetry() {
        if (telemetrySession == null){
            return;
        }
        // Loads every stored entry with its detail rows attached, and the same list is later
        // passed to delete.
        final List<FMSTelemetryEntry> entryList = telemetrySession.getFmsEntryFactory().loadAllWithDetails();
        // With 10 or fewer entries nothing is sent; the 11th stored entry is the first to trigger
        // an upload.
        if (entryList.size() <= 10) {
            return;
        }
        final Request.Builder builder = new Request.Builder()
                .url(telemetryURL.toString())
                .header("Content-Encoding", "gzip")
                .addHeader("CONNECTION", "keep-alive")
                .addHeader("Content-Type", "application/json")
                .addHeader("X-Accept", "application/json");

        try {
            // The JSON is built from entryList, so only the entries serialized here are deleted on
            // success. Entries written meanwhile by other threads remain for the next upload.
            final String json = telemetryDataForJSON(entryList);
            final MediaType MEDIA_TYPE_JSON  = MediaType.parse("application/json; charset=utf-8");
            builder.put(RequestBody.create(MEDIA_TYPE_JSON, json));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final Request request = builder.build();
        final FMSApplication app = FMSApplication.getInstance();
        final OkHttpClient httpClient = app.sharedHttpClient();

        try {
            final Response response = httpClient.newCall(request).execute();
            if (response != null && response.isSuccessful()) {
                String jsonText;
                try {
                    jsonText = FMSUtils.stringFromInputStream(response.body().byteStream());
                    // An empty body counts as failure: the method returns and every entry stays in
                    // the database.
                    if (jsonText.length() == 0)
                        throw new Exception("Empty response");
                } catch (Exception e) {
                    e.printStackTrace();
                    // if something went wrong there is no point to continue..
                    return;
                }
                int responseCode = response.code();
                Log.i(FMSApplication.APP_LOG_TAG, "FMSTelemetry: response code:" + responseCode +
                        "json result:" + jsonText);
                // Only an exact 200 deletes the batch. Other successful codes such as 204 keep the
                // entries, and they are sent again next time.
                if ( responseCode == 200) {
                    // telemetry upload succeeded. Remove the list from DB
                    telemetrySession.getFmsEntryFactory().delete(entryList);
                }
            }
        } catch (Exception e) {
            // Network or IO errors are only printed; the entries stay stored and are retried on
            // the next added event.
            e.printStackTrace();
        }
    }

    /**
     * Builds one upload envelope: each entry's dictionaryForJSON goes into "telemetryEntries",
     * along with device, app and screen fields.
     */
    private String telemetryDataForJSON(final List<FMSTelemetryEntry> arrayList) throws JSONException {

        final JSONArray jarr = new JSONArray();
        for (final FMSTelemetryEntry e:arrayList) {
            jarr.put(e.dictionaryForJSON());
        }

        final FMSApplication app = FMSApplication.getInstance();

        final String appIdStr = app.getAppId();
        final String appVersion = app.getVersionName();
        final int buildNumber = app.getVersionCode();
        final DisplayMetrics metrics = FMSApplication.getInstance().getResources().getDisplayMetrics();

        final JSONObject obj = new JSONObject();

        obj.put("version", TELEMETRY_VERSION);
        obj.put("deviceOS", "Android");
        // A new UUID on each call, so a resent batch carries a different uploadIdentifier.
        obj.put("uploadIdentifier", UUID.randomUUID());
        obj.put("deviceModel", Build.MODEL);
        obj.put("deviceSystemName", Build.MANUFACTURER);
        obj.put("deviceSystemVersion", Build.VERSION.RELEASE);
        obj.put("deviceUniqueIdentifier", FMSDevice.getSubscriptionId());
        // Sends the enum's ordinal, so reordering the device-class enum changes the reported
        // value.
        obj.put("deviceUserInterfaceIdiom", FMSDevice.getDeviceClass().ordinal());
        obj.put("appIdentifier", appIdStr);
        obj.put("appName", appName);
        obj.put("appMarketingVersion", appVersion);
        // The build number is sent as a string, for example 42 becomes "42".
        obj.put("appBuildNumber", String.valueOf(buildNumber));
        obj.put("date", FMSDate.stringFromDate(new Date()));
        obj.put("telemetryEntries", jarr);
        // Formatted as "{width, height}", for example "{1080, 1920}".
        obj.put("screenResolution", "{" + metrics.widthPixels + ", " + metrics.heightPixels + "}");
        obj.put("screenDensity", metrics.density);

        // customAppData is added only when the application returns a non-null object.
        final JSONObject jsonObject = app.getAdditionalTelemetryInformation();
        if(jsonObject != null)
            obj.put("customAppData", jsonObject);

        String json = obj.toString();
        Log.d("json:",json);
        return json;
    }
}
