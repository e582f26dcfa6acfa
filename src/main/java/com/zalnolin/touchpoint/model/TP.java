/*
 * Static helpers that read device, build and resource settings through the FMSApplication
 * singleton and turn them into values the app uses: device class, server URLs, file locations,
 * colors and URL checks. getServerUrlForLibraryIdentifier combines getBaseURL, deviceClass and
 * screenDensity, and getServerUrl, getServerUrlString and getAboutUrl build on it in turn. The
 * device class is computed once and cached in a static field. The MOBL interactions object is a
 * static slot that stays null until setMoblInteractions is called.
 */
package com.zalnolin.touchpoint.model;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.FMSFile;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.TPMOBLInteractions;
import com.zalnolin.touchpoint.TouchpointControl;
import com.zalnolin.touchpoint.bll.BaseTargetInstance;

import java.io.File;
import java.util.List;

// This class is used to get platform-specific values that vary from device
// to device
public class TP {

    /**
     * Only declared here; no method of this class reads it.
     */
    public static final String kVersionOfLastTermsOfService = "versionOfLastTermsOfService";

    public static String product() {
        return FMSApplication.getInstance().getResources().getString(R.string.Brand_Name);
    }

    public static String deviceIdentifier() {
        return FMSDevice.getSubscriptionId();
    }

    public enum DeviceClass {
        DeviceClassPhone,
        DeviceClassTablet,
        DeviceClassUnknown
    }

    /**
     * Cache for deviceClass(); DeviceClassUnknown marks it as not yet computed, and the method
     * never stores Unknown back, so the configuration is read once and later changes are not
     * picked up.
     */
    private static DeviceClass deviceClass = DeviceClass.DeviceClassUnknown;
    public static DeviceClass deviceClass() {
        if (deviceClass == DeviceClass.DeviceClassUnknown) {
            int screenLayout = FMSApplication.getInstance().getResources().getConfiguration().screenLayout;
            // The low four bits of screenLayout hold the screen-size category; large and xlarge
            // count as tablet, and every other size, including undefined, counts as phone.
            int size = screenLayout & 0xF;

            if (size == Configuration.SCREENLAYOUT_SIZE_LARGE || size == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                deviceClass = DeviceClass.DeviceClassTablet;
            } else {
                deviceClass = DeviceClass.DeviceClassPhone;
            }
        }
        return deviceClass;
    }

    public static float screenDensity() {
        return FMSApplication.getInstance().getResources().getDisplayMetrics().density;
    }

    /**
     * Accepts a 0x prefix by rewriting it to #, so "0xFF8800" is parsed as "#FF8800"; str must be
     * non-null, and any string Color.parseColor rejects yields Color.TRANSPARENT instead of an
     * exception.
     */
    public static int parseColor(String str) {
        String theColor = str;
        if (theColor.startsWith("0x")) {
            theColor = theColor.replace("0x", "#");
        }

        try {
            return Color.parseColor(theColor);
        } catch (Exception e) {
            return Color.TRANSPARENT;
        }
    }

    /**
     * Only the file, http, https and about schemes pass, compared case-sensitively; a URI with no
     * scheme, such as a bare relative path, returns false.
     */
    public static boolean isURLDisplayableInWebview(Uri url) {
        String scheme = url.getScheme();
        if (scheme == null) {
            return false;
        }
        if (scheme.equals("file")) {
            return true;
        }
        if (scheme.equals("http")) {
            return true;
        }
        if (scheme.equals("https")) {
            return true;
        }
        if (scheme.equals("about")) {
            return true;
        }
        return false;
    }

    public static boolean canOpenURL(Uri url) {
        Intent canOpenTest = new Intent(Intent.ACTION_VIEW);
        canOpenTest.setData(url);
        PackageManager pm = FMSApplication.getInstance().getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(canOpenTest, 0);
        return activities.size() > 0;
    }
    public static boolean doesSupportNetupdate() {
        return true;
    }

    public static String userLanguage() {
        return "en";
    }

    public static String interfaceLanguage() {
        return "en";
    }

    /**
     * The flavor name must equal "qa" exactly to select server_host_qa; every other flavor uses
     * server_host.
     */
    public static Uri getBaseURL() {
        Context context = FMSApplication.getInstance();

        if (FMSApplication.getInstance().getApplicationFLAVOR().equals("qa")) {
            return Uri.parse(context.getString(R.string.server_host_qa));
        } else {
            return Uri.parse(context.getString(R.string.server_host));
        }
    }

    /**
     * Appends segments in a fixed order: mobldocs, the library identifier, the protocol_version
     * resource, the language, the device class and a density bucket. For example, a phone with
     * density 1.5 and library "lib" gives base/mobldocs/lib/<protocol>/en/phone/2.
     */
    public static Uri getServerUrlForLibraryIdentifier(String libraryIdentifier) {
        Context context = FMSApplication.getInstance();

        Uri.Builder b = getBaseURL().buildUpon();
        b.appendPath("mobldocs");
        b.appendPath(libraryIdentifier);
        b.appendPath(context.getString(R.string.protocol_version));
        b.appendPath(userLanguage());

        if (deviceClass() == DeviceClass.DeviceClassTablet) {
            b.appendPath("tablet");
        } else {
            b.appendPath("phone");
        }

        // Lower bounds are exclusive: density 2.0 maps to 2, only values above 2.0 map to 3, and
        // 1.0 or below maps to 1.
        double density = screenDensity();
        if (density > 2.0) {
            b.appendPath("3");
        } else if (density > 1.0) {
            b.appendPath("2");
        } else {
            b.appendPath("1");
        }
        return b.build();
    }

    public static Uri getServerUrl() {
        return getServerUrlForLibraryIdentifier(FMSApplication.getInstance().getAppId());
    }

    public static String getServerUrlString() {
        return getServerUrl().toString();
    }

    public static File fileForTermsOfServiceWithVersion(String version) {
        String filename = "terms-of-service-" +  version + ".html";
        return new File(FMSFile.fileForDocuments(), filename);
    }

    public static File fileForLatestTermsOfService() {
        return new File(FMSFile.fileForDocuments(), "terms-of-service.latest.html");
    }

    @Deprecated
    public static String getAppId() {
        return FMSApplication.getInstance().getAppId();
    }

    /**
     * Only the exact resource text Bookmarks selects Bookmarks; any other value, including a
     * different casing, falls back to SavedCategory.
     */
    public static TouchpointControl.DocumentSaveMethod getDocumentSaveMethod() {
        TouchpointControl.DocumentSaveMethod documentSaveMethod;
        String documentSaveMethodName = FMSApplication.getInstance().getString(R.string.document_save_method);
        if (documentSaveMethodName.equals("Bookmarks")) {
            documentSaveMethod = TouchpointControl.DocumentSaveMethod.Bookmarks;
        } else {
            documentSaveMethod = TouchpointControl.DocumentSaveMethod.SavedCategory;
        }
        return documentSaveMethod;
    }

    /**
     * Appends to the string form of getServerUrl, so the suffix comes after the density segment.
     */
    public static String getAboutUrl() {
        return getServerUrlString() + "/library-details";
    }

    public static String getTermsUrl() {
        return FMSApplication.getInstance().getString(R.string.tp_terms_of_service_url);
    }

    public static String getPolicyUrl() {
        return FMSApplication.getInstance().getString(R.string.tp_privacy_policy_url);
    }

    /**
     * Matches by suffix only, so any string ending in one of these subtypes, such as
     * application/pdf, qualifies; null returns false.
     */
    public static boolean linkCanBeOpenedByGoogleDocs(String link) {
        // document MIME types that Google Docs can display
        if (link != null) {
            return
                    link.endsWith("/pdf") ||
                    link.endsWith("/msword") ||
                    link.endsWith("/vnd.openxmlformats-officedocument.wordprocessingml.document") ||
                    link.endsWith("/vnd.openxmlformats-officedocument.wordprocessingml.template") ||
                    link.endsWith("/vnd.ms-excel") ||
                    link.endsWith("/vnd.openxmlformats-officedocument.spreadsheetml.sheet") ||
                    link.endsWith("/vnd.openxmlformats-officedocument.spreadsheetml.template") ||
                    link.endsWith("/vnd.ms-powerpoint") ||
                    link.endsWith("/vnd.openxmlformats-officedocument.presentationml.presentation") ||
                    link.endsWith("/vnd.openxmlformats-officedocument.presentationml.template") ||
                    link.endsWith("/vnd.openxmlformats-officedocument.presentationml.slideshow") ||
                    link.endsWith("/vnd.ms-access");
        }
        return false;
    }

    public static String getShareableDir() {
        return FMSFile.pathForCaches() + "/shareable";
    }

    /**
     * Copies an existing regular file into the shareable folder under the caches path and returns
     * the copy's absolute path, or an empty string when the source is not a regular file or the
     * copy throws.
     */
    public static String copyFileToShareableDir(String originalPath, String newExtension) {
        File originalFile = new File(originalPath);
        if (originalFile.exists() && originalFile.isFile()) {
            File outputDir = new File(getShareableDir());
            if (outputDir.exists()) {
                outputDir.delete();
            }
            outputDir.mkdirs();
            String newFileName = originalFile.getName();
            // A null extension keeps the name; otherwise the last dot and what follows are
            // replaced, so report.docx becomes report.pdf for "pdf" or ".pdf", and a name with no
            // dot stays unchanged.
            if (newExtension != null) {
                if (newExtension.isEmpty() || newExtension.startsWith(".")) {
                    newFileName = newFileName.replaceFirst("\\.[^.]+$", newExtension);
                } else {
                    newFileName = newFileName.replaceFirst("\\.[^.]+$", "." + newExtension);
                }
            }
            File newFile = new File(outputDir, newFileName);
            try {
                FMSFile.copyFile(originalFile, newFile);
            } catch (Exception e) {
                return "";
            }
            return newFile.getAbsolutePath();
        } else {
            return "";
        }
    }

    public static String copyFileToShareableDir(String originalPath) {
        return copyFileToShareableDir(originalPath, null);
    }

    /**
     * Shared static slot; getMoblInteractions returns null until setMoblInteractions has run.
     */
    private static TPMOBLInteractions moblInteractions = null;

    public static TPMOBLInteractions getMoblInteractions() {
        return moblInteractions;
    }

    public static void setMoblInteractions(TPMOBLInteractions moblInteractions) {
        TP.moblInteractions = moblInteractions;
    }

    /**
     * Chooses the host by build type being debug, unlike getBaseURL, which uses the flavor; the
     * result is that host followed directly by the fms_appid resource and /1, with no separator
     * added between host and app id.
     */
    public static String getNotificationRegistrationUrlForStandaloneApp() {
        Context context = FMSApplication.getInstance();
        StringBuilder url = new StringBuilder();
        if (BaseTargetInstance.getInstance().getBuildType().equals("debug")) {
            url.append(context.getString(R.string.notification_server_host_qa));
        } else {
            url.append(context.getString(R.string.notification_server_host));
        }
        url.append(context.getString(R.string.fms_appid));
        url.append("/1");
        return url.toString();
    }
}
