/*
 * Holds one process-wide flavour object that answers feature switches and builds the flavour's
 * screen helpers. TPApplication installs it through createTargetInstance before FMSApplication
 * start-up runs, so getInstance returns null until then. Subclasses override the boolean switches,
 * which all default to true, and the create methods, which return the base controllers unless
 * replaced. initTouchpointControl configures the shared TouchpointControl singleton in one pass
 * from server settings, the documents folder and application resources.
 */
package com.zalnolin.touchpoint.bll;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSFile;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.TouchpointControl;
import com.zalnolin.touchpoint.bll.documentlist.BaseBannerController;
import com.zalnolin.touchpoint.bll.documentlist.BaseDocumentSectionController;
import com.zalnolin.touchpoint.bll.pdf.PdfTurtorial;
import com.zalnolin.touchpoint.model.TP;

import java.util.Date;

/**
 * Per-flavour settings and factories. The flavour's Application installs its subclass with
 * setTargetInstance before the rest of start-up asks for it.
 */
public abstract class BaseTargetInstance {
    /**
     * Static and unsynchronised: the last value set wins, and it stays null if no flavour ever
     * installs one.
     */
    private static BaseTargetInstance instance;

    public static void setTargetInstance(BaseTargetInstance targetInstance) {
        instance = targetInstance;
    }

    public static BaseTargetInstance getInstance() {
        return instance;
    }

    public abstract String getBuildType();

    public boolean isAllowCreateAccount() {
        return true;
    }

    public boolean isAllowPDFEditing() {
        return true;
    }

    public boolean isNeedToShowLibraryButton() {
        return true;
    }

    public boolean isNeedToShowPDFThumbnailsButton() {
        return true;
    }

    public boolean isNeedToShowRatingButton() {
        return true;
    }

    /**
     * These factories let a subclass hand back its own subclass of each helper without callers
     * knowing the concrete type.
     */
    public BaseDocumentSectionController createBaseDocumentSectionController(Context context, LinearLayout container) {
        return new BaseDocumentSectionController(context, container);
    }

    public PdfTurtorial createPdfTurtorial(FragmentActivity activity, ViewGroup root, PdfTurtorial.OnPdfTutorialCollback callback) {
        return new PdfTurtorial(activity, root, callback);
    }

    public BaseBannerController createBannerController(Context context) {
        return new BaseBannerController(context);
    }

    /**
     * Fills the global TouchpointControl when it is first created: the app's own library on the
     * content server, documents under the app's Documents folder (created here) and preferences named after the
     * app id.
     */
    public void initTouchpointControl() {
        TouchpointControl control = TouchpointControl.touchpointControl();
        control.setBaseURL(TP.getServerUrl());
        // The folder is made before its URL is handed over. mkdirs returns false without throwing
        // when the folder already exists, and the result is not checked.
        FMSFile.fileForDocuments().mkdirs();
        control.setDocumentLocation(FMSFile.urlForDocuments());
        control.setPreferencesName(FMSApplication.getInstance().getAppId());
        control.setDocumentSaveMethod(TP.getDocumentSaveMethod());
        control.setUseKUI(FMSApplication.getInstance().getResources().getBoolean(R.bool.tp_use_knowledge_ui));
        control.setTouchpointMode(TouchpointControl.TouchpointMode.standalone);
        control.setLastLaunch(new Date());
    }
}
