package com.zalnolin.fmslib;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Keeps a SQLite-backed queue of downloads keyed by source URL. A URL is fetched once, and its
 * body is copied to every destination queued for it.
 */
public class FMSDownloadManager {

    //
    //
    // Multiples download managers won't share a download queue; do not use more than one
    //
    //
    private static FMSDownloadManager sharedDownloadManager;

    /**
     * Holds two tables with the same columns. "downloads" has queued rows not yet picked,
     * "active_downloads" has rows picked for a running request.
     */
    private final SQLiteDatabase database;

    private final SQLiteStatement insertStatement;

    private final OkHttpClient client;

    /**
     * Keyed by source URL string. A non-null request marks a fetch in flight, which is what stops
     * a second fetch of the same URL.
     */
    private final HashMap<String, DownloadState> downloads;

    private static final int downloadTaskCountMin = 2;

    /**
     * Caps how many rows queueNewDownloads fills active_downloads up to. It counts rows, not
     * distinct URLs, so several destinations for one URL each take a slot.
     */
    private static final int downloadTaskCountMax = 10;

    /**
     * Column order must match the four insert placeholders and the select lists in
     * queueNewDownloads.
     */
    private static final String databaseColumns = "sourceURL, destinationURL, priority, requestHeaders";

    /**
     * Stored by ordinal, so reordering or inserting constants changes what saved rows mean. Only
     * the last two ordinals bypass the row cap.
     */
    public enum FMSDownloadPriority {
        FMSDownloadPriorityBackground,
        FMSDownloadPriorityUtility,
        FMSDownloadPriorityDefault,
        FMSDownloadPriorityUserInitiated,
        FMSDownloadPriorityUserInteractive
    }

    public static class FMSDownload {

        Uri sourceURL;

        Uri destinationURL;

        FMSDownloadPriority priority;

        JSONObject requestHeaders;

        FMSDownloadManagerSimpleCallbackHandler callbackHandler;

        public FMSDownload(Uri sourceURL, Uri destinationURL) {
            init(sourceURL, destinationURL, FMSDownloadPriority.FMSDownloadPriorityDefault, null, null);
        }

        public FMSDownload(Uri sourceURL, Uri destinationURL, FMSDownloadPriority priority) {
            init(sourceURL, destinationURL, priority, null, null);
        }

        public FMSDownload(Uri sourceURL, Uri destinationURL, FMSDownloadPriority priority, Map<String, String> requestHeaders) {
            init(sourceURL, destinationURL, priority, requestHeaders, null);
        }

        public FMSDownload(Uri sourceURL,
                           Uri destinationURL,
                           FMSDownloadPriority priority,
                           Map<String, String> requestHeaders,
                           FMSDownloadManagerSimpleCallbackHandler completion) {
            init(sourceURL, destinationURL, priority, requestHeaders, completion);
        }

        /**
         * A null header map leaves an empty JSON object. If one put fails, that entry and any
         * after it are dropped without error.
         */
        private void init(Uri sourceURL,
                          Uri destinationURL,
                          FMSDownloadPriority priority,
                          Map<String, String> requestHeaders,
                          FMSDownloadManagerSimpleCallbackHandler completion) {
            this.sourceURL = sourceURL;
            this.destinationURL = destinationURL;
            this.priority = priority;
            this.requestHeaders = new JSONObject();
            this.callbackHandler = completion;

            if (null != requestHeaders) {
                try {
                    for (String key : requestHeaders.keySet()) {
                        this.requestHeaders.put(key, requestHeaders.get(key));
                    }
                }
                catch (Exception e) {

                }
            }
        }

    }

    //
    // Public interface for use in specifying callbacks
    //
    public interface FMSDownloadManagerSimpleCallbackHandler {

        public void completionHandler();

        public void exceptionHandler(Exception e);

        public void downloadedHandler();

    }

    private static class DownloadState {

        final ArrayList<FMSDownloadManagerSimpleCallbackHandler> callbacks;

        Request request;

        DownloadState() {
            callbacks = new ArrayList<>();
            request = null;
        }

    }

    private FMSDownloadManager() {
        File databaseFile = new File(FMSApplication.getInstance().getFilesDir(), "DownloadManager.sqlitedb");

        database = SQLiteDatabase.openOrCreateDatabase(databaseFile, null);

        String[] tableNames = {"downloads", "active_downloads"};
        String[] indexedColumns = {"sourceURL", "destinationURL", "priority"};

        for (String table : tableNames) {
            String createSQL = "create table if not exists " + table + " (sourceURL text nonnull, destinationURL text nonnull, priority int nonnull, requestHeaders blob)";

            database.execSQL(createSQL);

            for (String column : indexedColumns) {
                String indexName = table + "_" + column;
                String indexSQL = "create index if not exists " + indexName + " on " + table + " (" + column + ")";
                database.execSQL(indexSQL);
            }
        }

        // Compiled once and reused. Callers must clear bindings before each use, as addDownload
        // does.
        insertStatement = database.compileStatement("insert into downloads (" + FMSDownloadManager.databaseColumns + ") values (?,?,?,?)");

        client = FMSApplication.getInstance().sharedHttpClient();

        downloads = new HashMap<>();
    }

    /**
     * Not synchronized, so a first call from two threads at once could build two managers, each
     * with its own queue.
     */
    public static FMSDownloadManager sharedDownloadManager() {
        if (null == sharedDownloadManager) {
            sharedDownloadManager = new FMSDownloadManager();
        }

        return sharedDownloadManager;
    }

    //
    // Internal implementation, not to be used by clients
    //
    private void addDownload(FMSDownload download) {
        String sourceURL = download.sourceURL.toString();
        String destinationURL = download.destinationURL.toString();
        String requestHeaders = download.requestHeaders.toString();

        insertStatement.clearBindings();
        insertStatement.bindString(1, sourceURL);
        insertStatement.bindString(2, destinationURL);
        insertStatement.bindLong(3, download.priority.ordinal());
        insertStatement.bindString(4, requestHeaders);

        insertStatement.execute();

        // Every caller for the same source URL shares one state, so all of their callbacks fire on
        // a single fetch.
        if (!downloads.containsKey(sourceURL)) {
            downloads.put(sourceURL, new DownloadState());
        }

        DownloadState state = downloads.get(sourceURL);

        if (null != state && null != download.callbackHandler) {
            state.callbacks.add(download.callbackHandler);
        }
    }

    //
    // addDownloads() inserts the supplied list of FMSDownload structures (just
    // I'm calling them that) into the download queue (database).  queueNewDownloads()
    // immediately enqueues any new downloads, or at least those not already processing
    //
    public synchronized void addDownloads(Collection<FMSDownload> downloadList) {
        // If any insert throws, the whole batch is rolled back, but callbacks already added to the
        // in-memory map stay.
        try {
            database.beginTransaction();

            for (FMSDownload download : downloadList) {
                addDownload(download);
            }

            database.setTransactionSuccessful();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            database.endTransaction();
        }

        // Runs even after a failed batch, so rows left over from earlier calls can still start.
        queueNewDownloads();
    }

    //
    // queueNewDownloads() queues the next n downloads, where n is calculated by subtracting the size
    // of the currently executing downloads list from downloadTaskCountMax.
    //
    // The queue is implemented in SQL using three database tables, two of which are permanent and one
    // of which only exists while this method is executing.
    //
    // Traditional relational database terminology would use the words "view" and "materialized view"
    // to describe these structures.
    //
    // The "downloads" table contains all queued downloads that have not yet begun executing, and has
    // the columns listed in databaseColumns.  The "active_downloads" table contains all downloads
    // that are currently executing, and contains the same columns.
    //
    // Repeated invocations of queueNewDownloads() build a "work" table based on the priority of new
    // downloads, then queues the next [downloadTaskCountMax - active_downloads size] downloads
    // to fill the active_downloads view.
    //
    // Notably:
    //
    // All new downloads will execute if their priority is greater than or equal to FMSDownloadPriorityUserInitiated.
    //
    // Lower priority downloads will execute if downloadTaskCountMax number of greater or equal priority downloads are not
    // enqueued.
    //
    private synchronized void queueNewDownloads() {
        //
        // For many reasons it is very important *not* to allow this method to run more than once at a given time.
        //
        // For example:
        //
        // This method selects from the downloads queue in order to determine what to form the next work set from,
        // and the work view is a temporary table that exists only while this method is executing.  But if two instances
        // of this method are allowed to run at the same time, one instance may drop the work table while
        // another instance is attempting to write to it, which will then fail because it cannot create the work
        // table because it has already been created.
        //
        database.beginTransaction();

        try {
        // First, find the difference between maximum concurrent task execution count and the actual number
        // currently executing
        database.execSQL("drop table if exists work");

        int minimumDownloadPriority = FMSDownloadPriority.FMSDownloadPriorityUserInitiated.ordinal();

        // Every high-priority row is picked regardless of the cap. For example, with 3 active rows
        // and 12 high-priority rows, all 12 go into work.
        String workCreateQuery = "create table work as select " + FMSDownloadManager.databaseColumns + " from downloads where priority >= " + minimumDownloadPriority;
        database.execSQL(workCreateQuery);

        int workCount = 0;
        Cursor workCursor = database.rawQuery("select count(*) from work", null);

        if (workCursor.moveToFirst()) {
            workCount = workCursor.getInt(0);
        }

        workCursor.close();

        int activeCount = 0;
        Cursor activeCursor = database.rawQuery("select count(*) from active_downloads", null);

        if (activeCursor.moveToFirst()) {
            activeCount = activeCursor.getInt(0);
        }

        activeCursor.close();

        // Example: 2 work rows plus 5 active rows gives 7, so at most 10 - 7 = 3 lower-priority
        // rows are added, highest priority first, then oldest by rowID.
        int activeTotalCount = workCount + activeCount;

        if (activeTotalCount < downloadTaskCountMax) {
            String lowerPriorityQuery = "insert into work (" + FMSDownloadManager.databaseColumns + ") select " + FMSDownloadManager.databaseColumns + " from downloads where priority < " + minimumDownloadPriority + " order by priority desc, rowID limit " + (downloadTaskCountMax - activeTotalCount);
            database.execSQL(lowerPriorityQuery);
        }

        //
        // Sweep out all downloads for URLs selected for processing
        //
        String allDownloadsForActiveURLs = "insert into work (" + FMSDownloadManager.databaseColumns + ") select " + FMSDownloadManager.databaseColumns + " from downloads where sourceURL in (select distinct sourceURL from work)";
        // This re-inserts rows already in work, so a URL's rows appear twice. The later select
        // distinct calls hide the duplicates when picking URLs and destinations.
        database.execSQL(allDownloadsForActiveURLs);

        // Removing every row for a picked URL keeps a queued duplicate from starting another fetch
        // later.
        String deleteDownloadsForActiveURLs = "delete from downloads where sourceURL in (select distinct sourceURL from work)";
        database.execSQL(deleteDownloadsForActiveURLs);

        //
        // And enqueue downloads for processing
        //
        Cursor urlsCursor = database.rawQuery("select distinct sourceURL from work", null);

        if (urlsCursor.moveToFirst()) {
            do {
                String sourceURL = urlsCursor.getString(0);

                Request.Builder builder = new Request.Builder();
                builder.url(sourceURL);
                builder.tag(sourceURL);

                DownloadState state = downloads.get(sourceURL);

                // A missing state means the row came from an earlier run with no callbacks
                // registered here, so a state with no callbacks is made and the request still
                // starts. The rows move to active_downloads below.
                if (null == state) {
                    state = new DownloadState();
                    downloads.put(sourceURL, state);
                }

                if (null == state.request) {
                    FMSLog.d("Queueing new download for " + sourceURL);
                    String[] column = {sourceURL};
                    // Only the first distinct header set is applied. Callers asking for the same
                    // URL with different headers get one of them.
                    Cursor headersCursor = database.rawQuery("select distinct requestHeaders from work where requestHeaders is not null and sourceURL = ?", column);

                    if (headersCursor.moveToFirst()) {
                        try {
                            String requestHeaders = headersCursor.getString(0);
                            JSONObject headersObject = new JSONObject(requestHeaders);
                            String key;

                            for (Iterator<String> iter = headersObject.keys(); iter.hasNext(); ) {
                                key = iter.next();
                                builder.addHeader(key, headersObject.optString(key));
                            }
                        } catch (Exception e) {
                            //
                            // Ignored, not allowing parsing errors in the request headers field to affect downloader operation
                            //
                        }
                    }

                    headersCursor.close();

                    state.request = builder.build();

                    executeRequest(state.request);
                } else {
                    FMSLog.d("Not queueing new download for " + sourceURL);
                }
            } while (urlsCursor.moveToNext());
        }

        urlsCursor.close();
        //
        // Add work view contents to active downloads view
        //
        String copyActiveQuery = "insert into active_downloads (" + FMSDownloadManager.databaseColumns + ") select " + FMSDownloadManager.databaseColumns + " from work";
        database.execSQL(copyActiveQuery);
        //
        // Drop work table
        //
        database.execSQL("drop table work");

        database.setTransactionSuccessful();
        }
        finally {
            // The transaction is ended even if anything above throws.
            database.endTransaction();
        }
    }

    //
    // Downloads on a background thread, then copies the result to each destination
    //
    private void executeRequest(final Request request) {
        // The tag holds the source URL string exactly as stored in the database.
        final String sourceURL = (String) request.tag();

        // Each request runs on its own thread, and that thread calls back into queueNewDownloads
        // when it finishes, whether it succeeded or failed.
        new Thread(() -> {

            try {

                final com.squareup.okhttp.Response response = client.newCall(request).execute();

                // A response that is not successful is handled like any other failure, in the
                // catch block below.
                if (response.isSuccessful()) {
                    //
                    // Write the download to a temporary file
                    //
                    File tempDownload = File.createTempFile("fms", null, FMSApplication.getInstance().getCacheDir());
                    // The body goes to a temporary cache file first, so each destination copy
                    // reads local data and does not re-read the network stream.
                    InputStream tempInputStream = response.body().byteStream();

                    BufferedInputStream bis = new BufferedInputStream(tempInputStream);
                    BufferedOutputStream tempOutputStream = new BufferedOutputStream(new FileOutputStream(tempDownload));
                    byte data[] = new byte[1024];
                    int count;

                    while ((count = bis.read(data)) != -1) {
                        tempOutputStream.write(data, 0, count);
                        tempOutputStream.flush();
                    }

                    bis.close();
                    tempOutputStream.close();

                    tempInputStream.close();
                    //
                    // Move it to each of the final destination files
                    //
                    String[] column = {sourceURL};
                    // Reads with the source URL string as it was stored.
                    Cursor destinationsCursor = database.rawQuery("select distinct destinationURL from active_downloads where sourceURL = ?", column);

                    if (destinationsCursor.moveToFirst()) {
                        do {
                            Uri destinationURL = Uri.parse(destinationsCursor.getString(0));
                            String scheme = destinationURL.getScheme();

                            // Only file-scheme destinations are written. Any other scheme is
                            // skipped with no error.
                            if (null != scheme && scheme.equals("file")) {
                                String path = destinationURL.getPath();

                                if (null != path) {
                                    File destination = new File(path);

                                    // An existing file is replaced. A destination with no parent
                                    // directory is skipped.
                                    if (destination.exists()) {
                                        destination.delete();
                                    }

                                    File parent = destination.getParentFile();

                                    if (null != parent) {
                                        parent.mkdirs();

                                        FileInputStream fis = new FileInputStream(tempDownload);

                                        bis = new BufferedInputStream(fis);

                                        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(destination));

                                        while ((count = bis.read(data)) != -1) {
                                            bos.write(data, 0, count);
                                            bos.flush();
                                        }

                                        bis.close();
                                        bos.close();

                                        fis.close();
                                    }
                                }
                            }
                        } while (destinationsCursor.moveToNext());
                    }

                    destinationsCursor.close();
                    //
                    // Remove temporary file
                    //
                    tempDownload.delete();
                    //
                    // And remove from active_downloads table
                    //
                    database.execSQL("delete from active_downloads where sourceURL = ?", column);
                    //
                    // Issue callbacks, removing pending request
                    //
                    synchronized (FMSDownloadManager.this) {
                        DownloadState state = downloads.get(sourceURL);

                        if (null != state) {
                            // Each handler gets downloadedHandler and then completionHandler. The
                            // callback list is then cleared, so a later fetch of the same URL fires
                            // only handlers added after this one.
                            for (FMSDownloadManagerSimpleCallbackHandler handler : state.callbacks) {
                                handler.downloadedHandler();
                                handler.completionHandler();
                            }

                            state.callbacks.clear();
                            state.request = null;
                        }
                    }
                } else {
                    response.body().close();
                    throw new IOException("Unexpected response code " + response.code());
                }
            } catch (Exception e) {
                //
                // Issue callbacks
                //
                e.printStackTrace();

                synchronized (FMSDownloadManager.this) {
                    // Rows for this URL leave active_downloads so they stop counting against the cap.
                    database.execSQL("delete from active_downloads where sourceURL = ?", new String[]{sourceURL});

                    DownloadState state = downloads.get(sourceURL);

                    if (null != state) {
                        for (FMSDownloadManagerSimpleCallbackHandler handler : state.callbacks) {
                            handler.exceptionHandler(e);
                        }

                        // Clearing request lets a later addDownloads for this URL start a new fetch.
                        state.callbacks.clear();
                        state.request = null;
                    }
                }
            }

            //
            // And attempt to queue the next set of downloads
            //
            sharedDownloadManager().queueNewDownloads();

        }).start();
    }

}
