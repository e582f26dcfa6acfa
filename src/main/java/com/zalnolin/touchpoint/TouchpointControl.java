package com.zalnolin.touchpoint;

import android.net.Uri;

import com.zalnolin.touchpoint.bll.BaseTargetInstance;

import java.util.Date;

/**
 * Singleton to hold Touchpoint properties. These properties should be set by the host application
 */
public class TouchpointControl {
    //region Properties
    private static TouchpointControl instance;

    public enum DocumentSaveMethod
    {
        /**
         * Idicates that the document should be saved using the Documents category, and the Nouns library
         * category.
         */
          SavedCategory,

            /**
             * Indicates that documents shall be saved as an untyped bookmark
             */
        Bookmarks
    }

    /**
     * Defines how TouchPoint is being used
     */
    public enum TouchpointMode
    {
        /**
         * Unable to determine how we are running
         */
        unknown,

        /**
         * Touchpoint is being used as a stand-alone app
         */
        standalone,

        /**
         * Touchpoint is being used as part of a Mobl app
         */
        moblComponent,

        /**
         * Touchpoint is being used as a Mobl PlayDesk
         */
        mobl2Component,

        /**
         * Touchpoint is being used as a component of the Browse the Net Everywhere
         * application.
         */
        consumerEdition,
    }

    /**
     * Identifies the preferences repository to be used by touchpoint.
     */
    private String preferencesName;
    /**
     * Defaults to SavedCategory until the host application sets another method.
     */
    private DocumentSaveMethod documentSaveMethod = TouchpointControl.DocumentSaveMethod.SavedCategory;
    private Uri baseURL;

    /**
     * Indicates the timestamp of the last time the host application was launched.
     */
    private Date lastLaunch;

    /**
     * Stays null, not unknown, until the host application sets it.
     */
    private TouchpointMode touchpointMode;

    /**
     * When set to true, any content with KUI entry points will be launched via KUI, otherwise
     * it will be launched by Touchpoint.
     */
    private boolean useKUI;

    /**
     * URL of the user's document library.
     */
    private Uri documentLocation;
    //endregion

    //region Initialization
    public static TouchpointControl touchpointControl() {
        // Lazy creation without synchronization, so the first call should come from a single
        // thread.
        if (instance == null) {
            instance = new TouchpointControl();
            // Runs after instance is assigned, so if initTouchpointControl calls
            // touchpointControl() it gets this object back instead of recursing.
            BaseTargetInstance.getInstance().initTouchpointControl();
        }
        return instance;
    }


    private TouchpointControl() {

    }

    /**
     * Copies each property through its setter, so the new object shares the same Uri and Date
     * objects as the source.
     */
    public TouchpointControl(TouchpointControl c) {
        this.setBaseURL(c.getBaseURL());
        this.setDocumentSaveMethod(c.getDocumentSaveMethod());
        this.setBaseURL(c.getBaseURL());
        this.setDocumentLocation(c.getDocumentLocation());
        this.setPreferencesName(c.getPreferencesName());
        this.setLastLaunch(c.getLastLaunch());
        this.setTouchpointMode(c.getTouchpointMode());
        this.setUseKUI(c.useKUI());
    }

    //endregion

    //region Properties
    public boolean useKUI() {
        return this.useKUI;
    }

    public void setUseKUI(boolean useKUI) {
        this.useKUI = useKUI;
    }

    public DocumentSaveMethod getDocumentSaveMethod() {
        return this.documentSaveMethod;
    }

    public void setDocumentSaveMethod(DocumentSaveMethod documentSaveMethod) {
        this.documentSaveMethod = documentSaveMethod;
    }

    public Uri getBaseURL() {
        return this.baseURL;
    }

    public void setBaseURL(Uri baseURL) {
        this.baseURL = baseURL;
    }

    public Uri getDocumentLocation() {
        return this.documentLocation;
    }

    public void setDocumentLocation(Uri documentLocation) {
        this.documentLocation = documentLocation;
    }

    public String getPreferencesName() {
        return this.preferencesName;
    }

    public void setPreferencesName(String preferencesName) {
        this.preferencesName = preferencesName;
    }

    public Date getLastLaunch() {
        return lastLaunch;
    }

    public void setLastLaunch(Date lastLaunch) {
        this.lastLaunch = lastLaunch;
    }

    public TouchpointMode getTouchpointMode() { return touchpointMode; }

    public void setTouchpointMode(TouchpointMode t) { this.touchpointMode = t; }

    //endregion

}
