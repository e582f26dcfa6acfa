/*
 * Owns one content library. It sets up the cache folder and the server base address, loads any
 * cached index on a background thread, then asks the server for the current index identifier and
 * fetches the full index only when that identifier differs. Progress and errors reach every
 * registered OnDataChangedListener through initStartDownloading and initStopDownloading, with
 * results posted back through the handler created with the factory. The latest factory is kept in
 * a static field for getInstance. The member's available ids from the server are compared with the
 * held list, and listeners are told again only when that set has changed.
 */
package com.zalnolin.touchpoint.model;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSFile;
import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.TPIndexResponseListener;
import com.zalnolin.touchpoint.TouchpointControl;
import com.zalnolin.touchpoint.authsession.TPAuthSession;
import com.zalnolin.touchpoint.bll.DialogHelper;
import com.zalnolin.touchpoint.controls.DocumentActionManager;
import com.zalnolin.touchpoint.controls.OnDataChangedListener;
import com.zalnolin.touchpoint.controls.OnIndexDataReceiveListener;
import com.zalnolin.touchpoint.net.TPProtocol;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DocumentFactory {
    protected final String kSharedPreference;
    /**
     * Preference key recording that an index has already been applied, so documents are marked
     * read only on the first update for each preferences name.
     */
    private static final String kNotFirstRun = "notFirstRun";
    protected static DocumentFactory instance;
    protected final DocumentFileHelper mFileHelper;
    protected final Context mContext;
    /**
     * Null when the factory is built on a thread without a Looper; handlerPost then drops its
     * work.
     */
    protected Handler mHandler;
    protected final HashSet<OnDataChangedListener> onDataChangedListeners;
    private TPLibrary library;
    private final TouchpointControl touchpointControl;
    protected final DocumentActionManager docActionManager;
    protected boolean markAllAsRead;
    private ArrayList<String> memberAvailableIds;

    private boolean showAllExpanded = false;
    /**
     * Set while a download thread has not yet run its posted block, so a second
     * cleanCacheAndDownload call only notifies the listeners.
     */
    private boolean lockThread = false;
    private boolean isDownloadingData = false;

    public DocumentFactory(Context context, String preferencesName, OnDataChangedListener onDataChangedListener, String baseUrl) {
        kSharedPreference = "touch_cache";
        mContext = context;
        onDataChangedListeners = new HashSet<>();
        onDataChangedListeners.add(onDataChangedListener);


        File cachesDir = FMSApplication.getInstance().getCacheDir();
        // Each preferences name gets its own cache subfolder; mkdirs does nothing when the folder
        // already exists.
        File touchpointCacheDir = new File(cachesDir, preferencesName);
        touchpointCacheDir.mkdirs();
        mFileHelper = new DocumentFileHelper(touchpointCacheDir);

        try {
            // new Handler() binds to the calling thread's Looper and throws when there is none,
            // which is why the failure is caught.
            mHandler = new Handler();
        } catch (Exception e) {
            mHandler = null;
            e.printStackTrace();
        }

        touchpointControl = new TouchpointControl(TouchpointControl.touchpointControl());
        touchpointControl.setPreferencesName(preferencesName);

        Uri baseURL = Uri.parse(baseUrl);
        touchpointControl.setBaseURL(baseURL);

        // try to get library from memory. The cached index is parsed on a thread that reads this
        // factory's control and the shared instance, so both are set first.
        instance = this;
        // A library already registered under this name is reused and the cache is not read again;
        // otherwise a new library is filled from the cache file, if that file exists.
        library = TPLibraryManager.getInstance().libraryWithIdentifier(preferencesName);
        if (library == null) {
            library = new TPLibrary(preferencesName);
            if (mFileHelper.getIndexCacheFile().exists()) {
                loadCachedIndex();
            }
        }

        docActionManager = new DocumentActionManager(context, mFileHelper);
        // Online with a valid user, a server check starts. Offline with no cached index and an
        // Activity context, an error dialog is shown, and its button finishes that activity.
        if (FMSUtils.isOnline()) {
            if (TPAuthSession.getInstance().getUser().isValid()) {
                cleanCacheAndDownload();
            }
        } else {
            if (!mFileHelper.getIndexCacheFile().exists() && this.mContext instanceof Activity) {
                DialogHelper.showErrorWindow(null, context.getString(R.string.error_connection),
                        context.getString(R.string.dialog_button_ok), context, new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        ((Activity) mContext).finish();
                    }
                });
            }
        }
    }


    /**
     * The constructor already stores itself as the instance; this assigns it again once
     * construction has returned.
     */
    public static void initFactory(Context context, String preferencesName, OnDataChangedListener onDataChangedListener, String baseUrl) {
        instance = new DocumentFactory(context, preferencesName, onDataChangedListener, baseUrl);
    }

    public static DocumentFactory getInstance() {
        return instance;
    }

    /**
     * Work posted here runs on the thread that built the factory; without a handler it is dropped
     * without notice.
     */
    private void handlerPost(Runnable runnable) {
        if (mHandler != null) {
            mHandler.post(runnable);
        }
    }

    public TPLibrary library() {
        return library;
    }

    public DocumentActionManager getDocActionManager() {
        return docActionManager;
    }

    public TouchpointControl getTouchpointControl() {
        return touchpointControl;
    }

    public ArrayList<String> getMemberAvailableIds() {
        return memberAvailableIds;
    }

    /**
     * Parses a JSON array string. On any error the list keeps only the ids read before the error,
     * so invalid text leaves it empty but never null.
     */
    public void setMemberAvailableIds(String memberAvailableIds) {
        this.memberAvailableIds = new ArrayList<>();
        try {
            JSONArray ids = new JSONArray(memberAvailableIds);
            for (int i = 0; i < ids.length(); i++) {
                String id = ids.getString(i);
                this.memberAvailableIds.add(id);
            }
        } catch (Exception ignored) {
        }
    }

    // region init download

    private final OnIndexDataReceiveListener onIndexDataReceiveListener = new OnIndexDataReceiveListener() {
        @Override
        public void startGetCategories() {
            // Receives the steps of the server update; category and id results are posted back
            // through the handler before listeners are told to show the documents.
            initStartDownloading(false);
        }

        @Override
        public void errorOnDataParse(String error) {
            initStopDownloading(true, error);
        }

        @Override
        public void errorOnDataDownload(String error) {
            initStopDownloading(true, error);
        }

        @Override
        public void endGetCategories(ArrayList<TPCategory> categories) {
            handlerPost(() -> {
                initStopDownloading(false, "");
            });
        }

        @Override
        public void startGetAuthids() {

        }

        @Override
        public void endGetAuthids(ArrayList<String> availableIds) {
            // Listeners are told again only if the id set has changed. Both lists are sorted in
            // place and compared item by item: an old list [b, a] and a new list [a, b] count as
            // unchanged, while different sizes, an empty old list or a null on either side count
            // as changed.
            boolean memberAvailableItemsChanged = false;
            if (memberAvailableIds != null && availableIds != null) {
                if (memberAvailableIds.size() == availableIds.size() && !memberAvailableIds.isEmpty()) {
                    Collections.sort(memberAvailableIds, String::compareTo);
                    Collections.sort(availableIds, String::compareTo);
                    for (int i = 0; i < availableIds.size(); i++) {
                        if (!memberAvailableIds.get(i).contentEquals(availableIds.get(i))) {
                            memberAvailableItemsChanged = true;
                            break;
                        }
                    }
                } else {
                    memberAvailableItemsChanged = true;
                }
            } else {
                memberAvailableItemsChanged = true;
            }
            // The new list is kept even when nothing changed, so the sorted new copy replaces the
            // old one.
            memberAvailableIds = availableIds;
            if (memberAvailableItemsChanged) {
                handlerPost(() -> {
                    initStopDownloading(false, "");
                });
            }
        }
    };

    public void cleanCacheAndDownload() {
        initStartDownloading(false);
        // The flag stops a second thread from starting while the first has not yet run its posted
        // block. It is cleared inside that block right after the identifier request is sent, not
        // when the replies arrive.
        if (!lockThread) {
            lockThread = true;
            new Thread() {
                @Override
                public void run() {
                    // The thread only posts, so the requests are started from the handler's
                    // thread.
                    handlerPost(() -> {
                        TPProtocol.sendIndexIdentifierRequest(touchpointControl.getBaseURL(), response -> {
                            // An identifier that differs from the held one means the cached index
                            // is stale. The full index is then fetched and applied, written to the
                            // cache file with its save time, and afterwards the categories and ids
                            // are reported.
                            if (!response.equals(library.getIndexIdentifier())) {
                                handlerPost(() -> {
                                   TPProtocol.sendIndexRequest(touchpointControl.getBaseURL(), new TPIndexResponseListener() {
                                       @Override
                                       public void indexWasSuccessful(JSONObject jsonObject) {
                                           updateWithJSON(jsonObject);
                                           FMSFile.saveStringToFile(mFileHelper.getIndexCacheFile(), jsonObject.toString());
                                           FMSPreferences.setPreferenceLong(touchpointControl.getPreferencesName(), "cachedDate", System.currentTimeMillis());
                                           handlerPost(() -> {
                                               onIndexDataReceiveListener.endGetCategories(new ArrayList<>(library().allCategories()));
                                               TPProtocol.sendAuthidsRequest(touchpointControl.getBaseURL(), availableIds -> onIndexDataReceiveListener.endGetAuthids(new ArrayList<>(Arrays.asList(availableIds))));
                                           });
                                       }

                                       @Override
                                       public void indexDidFail() {
                                           handlerPost(() -> onIndexDataReceiveListener.errorOnDataDownload(mContext.getString(R.string.tp_error_fetching_index)));

                                       }
                                   });
                                });
                            } else {
                                // When the identifier is the same, the held library is reported as
                                // it is, and the ids and likes are refreshed.
                                handlerPost(() -> {
                                    onIndexDataReceiveListener.endGetCategories(new ArrayList<>(library().allCategories()));
                                    TPProtocol.sendAuthidsRequest(touchpointControl.getBaseURL(), availableIds -> onIndexDataReceiveListener.endGetAuthids(new ArrayList<>(Arrays.asList(availableIds))));
                                    TPProtocol.sendLikesRequest(touchpointControl.getBaseURL(), jsonObject -> {
                                        library.updateLikesWithJSON(jsonObject);
                                    });
                                });
                            }
                        });
                        lockThread = false;
                    });
                }
            }.start();
        }
    }

    private void initStartDownloading(boolean showInitialDownloadSpinning) {
        for (OnDataChangedListener l : onDataChangedListeners) {
            l.startInitData(showInitialDownloadSpinning);
        }
        // Set after the listeners are told, and cleared again by initStopDownloading.
        isDownloadingData = true;
    }

    /**
     * An error goes to onErorr on every listener; success asks every listener to show the document
     * list.
     */
    private void initStopDownloading(boolean isError, String errorDescr) {
        isDownloadingData = false;
        if (isError) {
            for (OnDataChangedListener l : onDataChangedListeners) {
                l.onErorr(errorDescr);
            }
        } else {
            for (OnDataChangedListener l : onDataChangedListeners) {
                l.showDocumentsList();
            }
        }
    }
    // endregion

    private void updateWithJSON(JSONObject jsonObject) {
        // The document location is set even when the index has not changed. Parsing is skipped
        // when the identifier matches the held one. Otherwise the library is rebuilt and its
        // special categories are made, and on the very first update for this preferences name
        // every document is marked read.
        library.setDocumentLocation(touchpointControl.getDocumentLocation());
        String identifier = jsonObject.optString("identifier");
        if (library.getIndexIdentifier() != null && library.getIndexIdentifier().equals(identifier)) {
            Log.d(FMSApplication.APP_LOG_TAG, "Not updating library because identifier hasn't changed.");
        } else {
            library.updateWithJSON(jsonObject);
            library.createSpecialCategories();
            if (!FMSPreferences.preferenceExists(touchpointControl.getPreferencesName(), kNotFirstRun)) {
                library.markAllDocumentsAsRead();
                FMSPreferences.setPreferenceBoolean(touchpointControl.getPreferencesName(), kNotFirstRun, true);
            }
        }
    }

    /**
     * Listeners are told with the initial spinner flag set. The file is then read and parsed off
     * the main thread, and the stop is posted back after the library has been updated.
     */
    public void loadCachedIndex() {
        initStartDownloading(true);
        new Thread() {
            @Override
            public void run() {
                String cachedIndexString = FMSFile.stringFromFile(mFileHelper.getIndexCacheFile());
                try {
                    JSONObject jsonObject = new JSONObject(cachedIndexString);
                    updateWithJSON(jsonObject);
                    handlerPost(() -> {
                        initStopDownloading(false, "");
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Listeners are kept in a set, so adding the same listener twice registers it only once.
     */
    public void addOnDataChangedListener(OnDataChangedListener onDataChangedListener) {
        onDataChangedListeners.add(onDataChangedListener);
    }

    public void removeOnDataChangedListener(OnDataChangedListener onDataChangedListener) {
        onDataChangedListeners.remove(onDataChangedListener);
    }

    public DocumentFileHelper getFileHelper() {
        return mFileHelper;
    }

    public boolean isShowAllExpanded() {
        return showAllExpanded;
    }

    public void setShowAllExpanded(boolean showAllExpanded) {
        this.showAllExpanded = showAllExpanded;
    }
}
