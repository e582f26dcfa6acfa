/*
 * Runs an HTML form or embedded HTML document from an extracted zip package inside a WebView and
 * connects it to native actions. A load method unpacks the package into a sibling "_D" directory,
 * writes environment.js and platform.js beside the page, loads it, and then feeds it store
 * locations when it finishes. The page calls back through the "JavaScriptInterface" bridge or
 * "formaction:" links. Print, preview, email and submit each store a mode in formActionMode and
 * ask the page for its form JSON. When the JSON arrives, that mode either sends it to the server
 * or turns it, with any gathered signatures, into a filled PDF. pathToUnzipped and formDescription
 * are set by the load methods, so one of those must run before any form action.
 */
package com.zalnolin.touchpoint.controls.forms;

import static android.app.Activity.RESULT_OK;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSDelegatingWebViewClient;
import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.FMSFile;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.FMSWebViewClientDelegate;
import com.zalnolin.fmslib.ui.FMSFragment;
import com.zalnolin.fmslib.ui.FMSNavigationController;
import com.zalnolin.fmslib.ui.FMSSimpleWebBrowserActivity;
import com.zalnolin.fmslib.ui.FMSWebView;
import com.zalnolin.jreader.bll.PdfHelper;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.TPSubmitFormResponseListener;
import com.zalnolin.touchpoint.activity.TPMainActivity;
import com.zalnolin.touchpoint.authsession.TPUser;
import com.zalnolin.touchpoint.bll.DialogHelper;
import com.zalnolin.touchpoint.fragments.TPEmbeddedDocumentFragment;
import com.zalnolin.touchpoint.fragments.TPPDFDocumentFragment;
import com.zalnolin.touchpoint.model.TP;
import com.zalnolin.touchpoint.model.actionbar.locations.TPStoreInformation;
import com.zalnolin.touchpoint.model.actionbar.locations.TPStoreSearchResult;
import com.zalnolin.touchpoint.model.documents.TPDocument;
import com.zalnolin.touchpoint.model.form.TPFormDescription;
import com.zalnolin.touchpoint.net.TPProtocol;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the WebView client delegate, the JavaScript bridge object and the listener for the
 * server's submit reply, so page events, bridge calls and network replies all meet in one
 * instance.
 */
public class TPEmbeddedDocumentController implements FMSWebViewClientDelegate, JsInterface, TPSubmitFormResponseListener {

    private final TPDocument document;
    private final TPMainActivity activity;
    private final FMSWebView mWebview;
    /**
     * Non-cancelable wait dialog shown while the page's form JSON is being fetched; it is hidden
     * when the JSON arrives or a load error is reported.
     */
    private final ProgressDialog dialogProcessing;
    private final TPEmbeddedDocumentFragment fragment;
    private final PdfHelper mPdfHelper;
    /**
     * Title used as the preview fragment's "title" argument and as the subject passed to the email
     * helper.
     */
    private final String mTitle;

    /**
     * Absolute path of the extracted package directory, the zip path plus "_D"; it stays empty
     * until loadContent or loadEmbeddedContent runs, and later paths such as "/form.pdf" are
     * appended to it.
     */
    private String pathToUnzipped = "";
    /**
     * Pending action code: -1 until an action runs, then PRINT, PREVIEW, EMAIL or SUBMIT; it is
     * read only when the page's JSON comes back, so it must be set before the fetch starts.
     */
    private int formActionMode = -1;
    /**
     * Only loadEmbeddedContent changes this, from the package's document.json.
     */
    private boolean suppressNavigation = false;

    /**
     * The PDF helper and wait dialog are built before initWebView, because initWebView registers
     * this object as the page's bridge and the page may call back as soon as it loads.
     */
    public TPEmbeddedDocumentController(TPDocument document, TPMainActivity activity, TPEmbeddedDocumentFragment fragment, FMSWebView mWebview, String mTitle) {
        this.document = document;
        this.activity = activity;
        this.mWebview = mWebview;
        this.fragment = fragment;
        mPdfHelper=new PdfHelper(activity);
        this.mTitle=mTitle;
        dialogProcessing = new ProgressDialog(activity);
        dialogProcessing.setMessage(activity.getString(R.string.jreader_dialog_wait));
        dialogProcessing.setCancelable(false);
        initWebView();
    }

    public boolean getSuppressNavigation() {
        return suppressNavigation;
    }

    private void initWebView() {
        WebSettings webSettings = mWebview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setBuiltInZoomControls(true);

        mWebview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        mWebview.setScrollbarFadingEnabled(true);
        mWebview.getSettings().setLoadWithOverviewMode(true);
        mWebview.getSettings().setUseWideViewPort(false);

        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop on, the page may not mix insecure subresources into a secure page, and
            // the view renders on a hardware layer.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            mWebview.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        FMSDelegatingWebViewClient client = new FMSDelegatingWebViewClient(this);
        mWebview.setWebViewClient(client);
        CustomWebChromeClient wc = new CustomWebChromeClient(fragment);
        mWebview.setWebChromeClient(wc);
        // The name "JavaScriptInterface" must match the window property used by the script in
        // fetchFormDataFromView.
        mWebview.addJavascriptInterface(this, "JavaScriptInterface");
    }

    private void showDialogProgress() {
        // Both dialog helpers post to the UI thread because they are reached from bridge methods,
        // which do not run there.
        activity.runOnUiThread(dialogProcessing::show);
    }

    private void hideDialogProgress() {
        activity.runOnUiThread(dialogProcessing::hide);
    }

    /**
     * Chooses whether signatures are gathered before the PDF is built. Preview (mode 2) skips
     * signature entry, and so does a form with no signature fields. A missing formDescription, as
     * after loadEmbeddedContent, goes straight to the PDF step. Example: print with two signature
     * fields opens the signature dialog first. On builds below Lollipop the method does nothing.
     */
    private void performActionWithFormData(File sourceFile) {
        if (formDescription != null){
            boolean saveToLocal = formActionMode != 2;
            if (formDescription.getSignatureFields().size() > 0 && saveToLocal)
                gatherSignaturesWithCompletion(sourceFile.getAbsolutePath());
            else
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    completionAction(sourceFile.getAbsolutePath());
        }
        else
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                completionAction(sourceFile.getAbsolutePath());
    }

    /**
     * The signature dialog hands back a map of field names to values. Each pair is written into
     * the saved form JSON as a string, replacing any existing key, and is removed from the map as
     * it is copied. The file is then rewritten.
     */
    private void gatherSignaturesWithCompletion(String filePath) {
        Log.v("gather signatures", " true");
        SignatureEntryViewController signatureEntryViewController = new SignatureEntryViewController(activity,  formDescription, pathToUnzipped, signaturesDict -> {
            try {
                File file = new File(filePath);
                String jsonString = FMSFile.stringFromFile(file);
                JSONObject object = new JSONObject(jsonString);
                Iterator it = signaturesDict.entrySet().iterator();
                while (it.hasNext()) {
                    HashMap.Entry entry = (HashMap.Entry) it.next();
                    object.put(entry.getKey().toString(),entry.getValue().toString());
                    System.out.println(entry.getKey() + " = " + entry.getValue());
                    it.remove();
                }
                FMSFile.saveStringToFile(file, object.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                completionAction(filePath);
        });
        signatureEntryViewController.showDialogGatherSignature();
    }

    /**
     * Fills form.pdf from the extracted package with the saved JSON, using formDescription, and
     * then acts on the new PDF path by mode. Printing needs a connection and otherwise shows an
     * error. Preview pushes a PDF fragment with the title and path. Email hands the PDF to the
     * email helper. Any other mode builds the PDF and does nothing further with it.
     */
    private void completionAction(String filePath) {
        String newPdfWithFilledData = EmbeddedPdfFormGenerator.createPDFFromSourceFileURL(pathToUnzipped + "/form.pdf", formDescription, filePath);
        switch (formActionMode){
            case 1:
                if (FMSUtils.isOnline())
                    mPdfHelper.startPrintSettings(newPdfWithFilledData);
                else
                    DialogHelper.showErrorWindow(activity,activity.getString(R.string.print_intenret_error), activity.getString(R.string.dialog_button_close));
                break;
            case 2:
                TPPDFDocumentFragment pdfDocumentFragment =new TPPDFDocumentFragment();
                Bundle bundle = new Bundle();
                bundle.putString("title", mTitle);
                bundle.putString("pathToPdf", newPdfWithFilledData);
                pdfDocumentFragment.setArguments(bundle);
                if (activity != null)
                    activity.runOnUiThread(() -> activity.showNextFragment(pdfDocumentFragment));
                break;
            case 3:
                PdfHelper.sendFeedBack(activity, mTitle, "", newPdfWithFilledData, "");
                break;
        }
        Log.v("newPdfWithFilledData", "path =" + newPdfWithFilledData);
    }

    private void writePlatformJS(String dirToWriteTo) {
        // Defines a global Platform object for the page, marking the renderer as android and
        // turning on the submit and set_preferred_location features.
        String platform_body = "var Platform = { 'renderer': 'android',\n" +
                "  'platform': 'android',\n" +
                "  'features': {\n" +
                "    'submit': 1,\n" +
                "    'set_preferred_location': 1\n" +
                "  }\n" +
                "};\n";
        // Written beside the page as platform.js and overwritten on every load.
        File platform_js = new File(dirToWriteTo, "platform.js");
        FMSFile.saveStringToFile(platform_js, platform_body);
    }

    /**
     * Loads an HTML form package. An existing "_D" directory is reused without extracting again.
     * environment.js is rewritten each time. The page loads only if form.html exists, but
     * formDescription is built from form.json even when it does not.
     */
    public void loadContent(final String filePath){
        pathToUnzipped = filePath + "_D";
        File localDirectory = new File(pathToUnzipped);
        if (!localDirectory.exists())
            unzipData(filePath);

        createEnvironment(pathToUnzipped);
        File form_html = new File(pathToUnzipped + "/form.html");
        if (form_html.exists()) {
            writePlatformJS(pathToUnzipped);
            mWebview.loadUrl("file:///" + form_html.getAbsolutePath());
        }
        formDescription = new TPFormDescription(pathToUnzipped + "/form.json");
    }

    /**
     * Loads an embedded HTML document whose entry page is named by document.json. Navigation is
     * suppressed when "suppressNavigation" is true or "embedded_document_suppress_navigation" is
     * non-zero; for example, {"embedded_document_suppress_navigation": 1} sets it. A missing
     * "filename" key throws, which is caught, so nothing loads. This path leaves formDescription
     * unset.
     */
    public void loadEmbeddedContent(String filePath){
        pathToUnzipped = filePath + "_D";
        File localDirectory = new File(pathToUnzipped);
        if (!localDirectory.exists())
            unzipData(filePath);

        createEnvironment(pathToUnzipped);

        try
        {
            JSONObject jsonDocument = new JSONObject(FMSFile.stringFromFile(new File(pathToUnzipped + "/document.json")));
            suppressNavigation = jsonDocument.optBoolean("suppressNavigation", false);
            if (!suppressNavigation)
                suppressNavigation = (jsonDocument.optInt("embedded_document_suppress_navigation", 0) != 0);
            String filename = jsonDocument.getString("filename");
            File file = new File(pathToUnzipped, filename);
            if (file.exists()) {
                writePlatformJS(pathToUnzipped);
                mWebview.loadUrl("file:///" + file.getAbsolutePath());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Gathers app id, device subscription id and language, document id and title, server base URL
     * and protocol version, and the cached user's name, email and id. These go into an Environment
     * tree. Gson turns field names into keys, giving "var Environment =
     * {"application":{"identifier":…},"server":{…},…};" in environment.js. Gson omits null fields
     * by default, so an empty cached user adds an empty "user" object.
     */
    private void createEnvironment(String dirPath) {
        Environment environment = new Environment();

        Environment.Application application = new Environment.Application();
        application.identifier = FMSApplication.getInstance().getAppId();

        Environment.Device device = new Environment.Device();
        device.identifier = FMSDevice.getSubscriptionId();
        device.os = "androidos";
        device.language = TP.userLanguage();

        Environment.Document document = new Environment.Document();
        document.identifier = this.document.identifier();
        document.title = this.document.title();

        Environment.Server server = new Environment.Server();
        server.baseURL = TP.getBaseURL().toString();
        server.protocolVersion = FMSApplication.getInstance().getString(R.string.protocol_version);

        Environment.User user = new Environment.User();
        TPUser tpUser = new TPUser();
        tpUser.retrieveFromCache();
        user.firstName = tpUser.getFirstname();
        user.lastName = tpUser.getLastname();
        user.email = tpUser.getEmail();
        user.identifier = tpUser.getIdentifier();

        environment.application = application;
        environment.server = server;
        environment.document = document;
        environment.device = device;
        environment.user = user;

        Gson gson = new Gson();
        String json = gson.toJson(environment);
        String environment_body = "var Environment = " + json + ";";
        File environment_js = new File(dirPath, "environment.js");
        FMSFile.saveStringToFile(environment_js, environment_body);
    }

    /**
     * Creates the "_D" directory beside the zip and extracts the zip into it; both are passed to
     * the extractor as file URIs.
     */
    private void unzipData(String filePath){
        File newPath = new File(filePath + "_D");
        newPath.mkdirs();
        Uri destinationPath = Uri.fromFile(newPath);
        FMSFile.extractFilesFromZippedAsset(Uri.fromFile(new File(filePath)), destinationPath);
    }

    public PdfHelper getPdfHelper() {
        return mPdfHelper;
    }

    /**
     * The PDF helper sees every result first, so its own request codes are handled there. The rest
     * answers the WebView's file chooser.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        mPdfHelper.onActivityResult(requestCode, resultCode, intent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Uri[] results = null;
            // Results stay null, meaning cancel, unless the chooser returned OK. With no data URI,
            // the camera photo is used after compression. Otherwise the picked content URI is
            // returned as is.
            if (resultCode == RESULT_OK) {
                if (requestCode == FILE_CHOOSER_REQ_CODE) {
                    if (null == mUploadFileMsgArray)
                        return;
                    if (intent == null) {
                        //Capture Photo if no image available
                        if (mPhotoPath != null) {
                            mPhotoPath = compressImageFile(mPhotoPath);
                            results = new Uri[]{Uri.parse(mPhotoPath)};
                        }
                    } else {
                        String dataString = intent.getDataString();
                        if (dataString != null) {
                            results = new Uri[]{Uri.parse(dataString)};
                        } else {
                            if (mPhotoPath != null) {
                                mPhotoPath = compressImageFile(mPhotoPath);
                                results = new Uri[]{Uri.parse(mPhotoPath)};
                            }
                        }
                    }
                }
            }
            // Whenever an array callback is pending, it is answered here with whatever results
            // were built for this request code, then cleared together with the photo path. This
            // keeps it from being answered twice and lets the next chooser open.
            if (null == mUploadFileMsgArray)
                return;
            mUploadFileMsgArray.onReceiveValue(results);
            mUploadFileMsgArray = null;
            mPhotoPath = null;
        } else {
            // Older WebViews use the single-Uri callback, which gets the picked data only on an OK
            // result with an intent.
            if (requestCode == FILE_CHOOSER_REQ_CODE) {
                if (null == mUploadFileMsg) return;
                Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
                mUploadFileMsg.onReceiveValue(result);
                mUploadFileMsg = null;
            }
        }
    }

    /**
     * Builds the JSON handed to the page's setFormData:
     * {"locations":[{"id","name"}…],"preferredLocation":{"id","email","name","phone"}}. It covers
     * every store in the document's library.
     */
    public String getLocationsJsonString() {
        JSONArray locationsArray = new JSONArray();
        Collection<TPStoreInformation> values = document.library().allStores().values();
        ArrayList<TPStoreSearchResult> searchResults = new ArrayList<>();
        for(TPStoreInformation storeInfo: values)
            searchResults.add(new TPStoreSearchResult(storeInfo));

        // Sorting compares lowercased names, so "beta" and "Alpha" come out as Alpha, then beta.
        Collections.sort(searchResults, (lhs, rhs) -> {
            String lhsName = lhs.name().toLowerCase(), rhsName = rhs.name().toLowerCase();
            return lhsName.compareTo(rhsName);
        });
        for (TPStoreSearchResult searchResult: searchResults){
            JSONObject searchResultObject = new JSONObject();
            try {
                searchResultObject.put("id", searchResult.storeId());
                searchResultObject.put("name", searchResult.name());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            locationsArray.put(searchResultObject);
        }

        // The preferred location is the library's default location id. Its email and phone are the
        // first emailable and first callable contacts, and any missing piece, including an unknown
        // id, becomes "".
        String defaultLocationId = document.library().defaultLocationId();
        TPStoreInformation locationOwner = TPStoreInformation.getStoreInformationByID(defaultLocationId);
        TPStoreSearchResult searchResult = null;
        if(locationOwner != null)
            searchResult = new TPStoreSearchResult(locationOwner);
        JSONObject preferredLocation = new JSONObject();
        try {
            preferredLocation.put("id", searchResult != null && searchResult.storeId() != null ? searchResult.storeId() : "");
            preferredLocation.put("email",
                    searchResult != null &&
                            searchResult.storeInformation() != null &&
                            searchResult.storeInformation().emailableContacts() != null &&
                            searchResult.storeInformation().emailableContacts().size() > 0 ?
                            searchResult.storeInformation().emailableContacts().get(0).contact() : "");
            preferredLocation.put("name", searchResult != null && searchResult.name() != null ? searchResult.name() : "");
            preferredLocation.put("phone",
                    searchResult != null &&
                            searchResult.storeInformation() != null &&
                            searchResult.storeInformation().callableContacts() != null &&
                            searchResult.storeInformation().callableContacts().size() > 0 ?
                            searchResult.storeInformation().callableContacts().get(0).contact() : "");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject result = new JSONObject();
        try {
            result.put("locations", locationsArray);
            result.put("preferredLocation", preferredLocation);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result.toString();
    }

    /**
     * Creates an empty JPEG in the cache's "shareable" directory and returns it. A plain file
     * already using that name is deleted so the directory can be made. createTempFile inserts
     * random digits, giving names like img_<timestamp>_<digits>.jpg, so two calls in the same
     * second still differ.
     */
    public File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "img_"+timeStamp+"_";
        File storageDir = new File(activity.getCacheDir(), "shareable");
        if (storageDir.exists() && !storageDir.isDirectory())
            storageDir.delete();
        if (!storageDir.exists())
            storageDir.mkdirs();
        return File.createTempFile(imageFileName,  ".jpg", storageDir);
    }

    /**
     * Re-encodes a photo as JPEG at quality 50 into a new cache file and deletes the source once
     * writing succeeds. realPath may be a plain path or a URI string; Uri.parse(...).getPath()
     * yields the file path for both. An unreadable file gives a null bitmap, which also ends in
     * the catch. Example: "/…/shareable/img_a.jpg" gives "file:/…/shareable/img_b.jpg".
     */
    private String compressImageFile(String realPath) {
        File srcFile;
        try {
            srcFile = new File(Uri.parse(realPath).getPath());
        } catch (Exception e) {
            return realPath;
        }
        // falls back to the original image when compressing fails
        String resultPath = srcFile.getAbsolutePath();
        try ( InputStream stream = new FileInputStream(srcFile); ) {
            Bitmap targetBitmap = BitmapFactory.decodeStream(stream);
            File targetFile = createImageFile();
            try ( OutputStream targetStream = new FileOutputStream(targetFile); ) {
                if (!targetBitmap.compress(Bitmap.CompressFormat.JPEG, 50, targetStream))
                    throw new Exception("Failed to save the image as a JPEG");
                srcFile.delete();
            }
            resultPath = targetFile.getAbsolutePath();
        } catch (Throwable e) {
            // keep the original image
        }
        // The "file:" prefix makes the result parse as a file URI in onActivityResult, whether or
        // not compression succeeded.
        return "file:" + resultPath;
    }

    /**
     * The page must define a global jsonFormData() that returns its form data as a string; the
     * result comes back through receiveFormJsonString.
     */
    private void fetchFormDataFromView() {
        showDialogProgress();
        // Called from the page's JavaScript thread; the WebView takes calls on the UI thread only.
        activity.runOnUiThread(() -> mWebview.loadUrl("javascript:(function() {" +
                "  var myJsString = jsonFormData();" +
                " window.JavaScriptInterface.receiveFormJsonString(myJsString);" +
                "})()"));
    }

    @Override
    public void onPageFinished(FMSDelegatingWebViewClient client, WebView view, String url) {
        // JSONObject.quote turns the JSON into one escaped JavaScript string literal, so its
        // quotes cannot end the call early; the page's setFormData must parse it. This runs after
        // every finished load, including reloads.
        view.loadUrl("javascript: setFormData(" + JSONObject.quote(getLocationsJsonString()) + ");");
    }

    @Override
    public void onReceivedError(FMSDelegatingWebViewClient client, WebView view, int errorCode, String description, String failingUrl) {
        // Hides the non-cancelable dialog so a failed load does not leave the screen blocked.
        dialogProcessing.hide();
    }

    /**
     * Returning true keeps the WebView from loading the URL itself. Phone links open the dialer.
     * Mail links become an email chooser. Web links open a document in the app or a browser.
     * Meeting links open only if some app handles them. "formaction:" links run the action named
     * by their host. Other schemes, and a "formaction:" link with no host, return false and load
     * normally.
     */
    @Override
    public boolean shouldOverrideUrlLoading(FMSDelegatingWebViewClient client, WebView view, WebResourceRequest request) {
        Uri targetUrl = request.getUrl();
        String scheme = targetUrl.getScheme();
        String host = targetUrl.getHost();
        if (scheme != null) {
            switch (scheme) {
                case "tel":
                    Intent intentDial = new Intent(Intent.ACTION_DIAL, targetUrl);
                    activity.startActivity(intentDial);
                    view.reload();
                    return true;
                case "mailto":
                    // MailTo splits the link into recipient, subject, cc and body for the send
                    // intent.
                    MailTo mt = MailTo.parse(targetUrl.toString());
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("message/rfc822");
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
                    intent.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
                    intent.putExtra(Intent.EXTRA_CC, mt.getCc());
                    intent.putExtra(Intent.EXTRA_TEXT, mt.getBody());
                    activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.fpa_choose_email_client)));
                    view.reload();
                    return true;
                case "http":
                case "https":
                    // String.matches needs the whole host to match, so "m.docs-portal.example" and
                    // "m-qa.docs-portal.example" pass but any longer host does not. A matching
                    // link opens as a document only when its second path segment is "document";
                    // for example, /en/document/42 has the segments [en, document, 42].
                    String documentRegex = "m(-qa)?\\.docs-portal\\.example";
                    if(host != null && host.matches(documentRegex)) {
                        List<String> segments = targetUrl.getPathSegments();
                        if(segments.size() >= 2 && segments.get(1).equals("document")) {
                            if (activity != null)
                                return activity.openDocumentWithUrl(targetUrl);
                        }
                    }

                    // The document's metadata key "html-document-tapped-link-disposition" picks
                    // where other web links go; a missing key or missing metadata means "webview".
                    JSONObject metadata = document.metadata();
                    String dispostion = "webview";
                    if(metadata != null) {
                        dispostion = metadata.optString("html-document-tapped-link-disposition", dispostion);
                    }
                    if(!dispostion.equals("webview")) {
                        if (activity != null) {
                            activity.showWebBrowserWithArgs(targetUrl);
                            return true;
                        }
                    }
                    // The "webview" disposition shows the page in the app's own browser, not here,
                    // where its scripts would reach this form's bridge.
                    Intent intentBrowser = new Intent(activity, FMSSimpleWebBrowserActivity.class);
                    intentBrowser.putExtra("url", targetUrl.toString());
                    activity.startActivity(intentBrowser);
                    return true;
                case "zoomus":
                    Intent intentZoom = new Intent(Intent.ACTION_VIEW, targetUrl);
                    if (intentZoom.resolveActivity(activity.getPackageManager()) != null) {
                        activity.startActivity(intentZoom);
                    }
                    return true;
                case "formaction":
                    if (host != null) {
                        switch (host) {
                            case "preview":
                                preview();
                                break;
                            case "email":
                                email();
                                break;
                            case "print":
                                print();
                                break;
                            case "set_preferred_location":
                                setPreferredLocation(targetUrl.getLastPathSegment());
                                break;
                            case "submit":
                                submit();
                                break;
                        }
                        return true;
                    }
                    break;
            }
        }
        return false;
    }

    /**
     * These values must match the cases in completionAction (1, 2, 3) and the preview check in
     * performActionWithFormData (2). SUBMIT never reaches those because submission goes to the
     * server instead.
     */
    private final static int PRINT = 1;
    private final static int PREVIEW = 2;
    private final static int EMAIL = 3;
    private final static int SUBMIT = 5;
    /**
     * Built from form.json by loadContent only; it stays null after loadEmbeddedContent.
     */
    private TPFormDescription formDescription;

    /**
     * Called by the injected script on the bridge thread. Submit mode posts the JSON to the
     * server, and the reply returns through submitFormCompletion. Other modes overwrite
     * userformdata.json and continue with the PDF flow. Null or empty JSON is only logged, after
     * the dialog has already been hidden.
     */
    @Override
    @JavascriptInterface
    public void receiveFormJsonString(String jsonString) {
        hideDialogProgress();
        if (jsonString != null && jsonString.length() > 0) {
            if (formActionMode == SUBMIT) {
                TPProtocol.sendSubmitFormRequest(jsonString, this);
            } else {
                File jsonUserFormFile = new File(pathToUnzipped + "/userformdata.json");
                FMSFile.saveStringToFile(jsonUserFormFile, jsonString);
                // The signature dialog and the print framework need the UI thread.
                activity.runOnUiThread(() -> performActionWithFormData(jsonUserFormFile));
            }
        } else {
                Log.v("receiveFormJsonString", " problem with js function which form json data, value = null or empty");
        }
    }

    /**
     * Passes the server's status and message to the page's submitFormResult. String.valueOf turns
     * a null message into "null" before quote makes it a JavaScript string literal.
     */
    @Override
    public void submitFormCompletion(int status,final  String message) {
        activity.runOnUiThread(() -> {
            String js = "javascript:(function() {" +
                    "  submitFormResult(" +String.valueOf(status) + ", " + JSONObject.quote(String.valueOf(message)) + ");" +
                    "})()";
            mWebview.loadUrl(js);
        });
    }

    /**
     * Waits 200 ms, then on the UI thread asks the fragment's navigation controller to go back;
     * nothing happens when there is no controller.
     */
    @JavascriptInterface
    public void close() {
        Handler handler = new Handler();
        handler.postDelayed(() -> activity.runOnUiThread(() -> {
            FMSNavigationController navigationController = fragment.getNavigationController();
            if(navigationController != null) {
                navigationController.handleBackButton(true);
            }
        }), 200);
    }

    /**
     * Each action entry point is reachable both from page JavaScript and from "formaction:" links,
     * and it sets the mode before asking the page for its data.
     */
    @JavascriptInterface
    public void submit() {
        formActionMode = SUBMIT;
        fetchFormDataFromView();
    }

    @JavascriptInterface
    public void print(){
        formActionMode = PRINT;
        fetchFormDataFromView();
    }

    @JavascriptInterface
    public void preview() {
        formActionMode = PREVIEW;
        fetchFormDataFromView();
    }

    @JavascriptInterface
    public void email(){
        formActionMode = EMAIL;
        fetchFormDataFromView();
    }

    @JavascriptInterface
    public void setComplete() {
        document.setCompleted(true);
    }


    @JavascriptInterface
    public void setIncomplete() {
        document.setCompleted(false);
    }

    /**
     * Expects a JSON string such as {"is-complete": true, "complete-action": "…"}. Bad JSON or a
     * missing "is-complete" throws and is ignored, leaving the completed flag unchanged. The
     * completion action, "" when absent, goes to the fragment only when the document becomes
     * complete.
     */
    @JavascriptInterface
    public void markDocumentAsComplete(String jsonString) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            boolean completed = jsonObject.getBoolean("is-complete");
            document.setCompleted(completed);
            String completeAction = jsonObject.optString("complete-action");
            if(completed) {
                fragment.handleDocumentCompletion(completeAction);
            }
        } catch(Exception e) {

        }
    }

    @JavascriptInterface
    public void setPreferredLocation(String locationId) {
        fragment.setPreferredLocation(locationId);
    }

    @Override
    @JavascriptInterface
    public void ready() {

    }

    /**
     * Request code 4 is used for the file chooser; onActivityResult compares against
     * FILE_CHOOSER_REQ_CODE, which has the same value.
     */
    private static final int FILE_CHOOSER_CODE = 4;
    private static final int FILE_CHOOSER_REQ_CODE = FILE_CHOOSER_CODE;

    /**
     * Absolute path of the camera target file, set when the chooser opens and cleared after its
     * result is delivered.
     */
    private String mPhotoPath;
    private ValueCallback<Uri> mUploadFileMsg;

    /**
     * At most one chooser callback is held at a time; a new chooser answers the old one with null
     * first.
     */
    private ValueCallback<Uri[]> mUploadFileMsgArray;

    /**
     * Only file-scheme origins, such as pages from the extracted package, count as local.
     */
    private static boolean isLocalOrigin(Uri origin) {
        return origin != null && "file".equalsIgnoreCase(origin.getScheme());
    }

    /**
     * Grants camera, microphone and location requests only to local file pages, and builds the
     * file chooser that the upload fields use.
     */
    private class CustomWebChromeClient extends WebChromeClient {
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onPermissionRequest(PermissionRequest request) {
            // A local page gets every resource it asks for; any other origin is denied outright.
            if (isLocalOrigin(request.getOrigin()))
                request.grant(request.getResources());
            else
                request.deny();
        }

        /**
         * This fragment starts the chooser activity, so the chooser's result is delivered to it.
         */
        private final FMSFragment fragment;

        public CustomWebChromeClient(FMSFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // The last argument false means the WebView does not keep the decision, so each
            // request is asked again.
            boolean allow = origin != null && isLocalOrigin(Uri.parse(origin));
            callback.invoke(origin, allow, false);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // Answering an earlier pending callback with null cancels it, so the WebView is not
            // left waiting on it.
            if (mUploadFileMsgArray != null) {
                mUploadFileMsgArray.onReceiveValue(null);
            }
            mUploadFileMsgArray = filePathCallback;

            // The camera is offered only when some app handles image capture and the temp file was
            // created. The photo is written through a FileProvider URI, and its path is kept so
            // onActivityResult can find the photo when no data URI comes back.
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {

                File photoFile = null;
                try {
                    photoFile = createImageFile();
                    takePictureIntent.putExtra("PhotoPath", photoFile.getAbsolutePath());
                } catch (IOException ex) {
                    // Error occurred while creating the File
                    ex.printStackTrace();
                }
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    Context context = FMSApplication.getInstance();
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                            FileProvider.getUriForFile(context, context.getString(R.string.share_fileprovider) , photoFile));
                    mPhotoPath = photoFile.getAbsolutePath();
                } else {
                    takePictureIntent = null;
                }
            }

            // The main picker accepts any openable content of any type.
            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentSelectionIntent.setType("*/*");

            Intent[] intentArray;
            if (takePictureIntent != null) {
                intentArray = new Intent[]{takePictureIntent};
            } else {
                intentArray = new Intent[0];
            }

            // The chooser shows the content picker with the camera, when available, as an extra
            // choice, and returning true promises the WebView that its callback will be answered.
            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
            fragment.startActivityForResult(chooserIntent, FILE_CHOOSER_CODE);

            return true;
        }
    }

    /**
     * A plain holder tree for Gson; its field names become the keys of the Environment object that
     * the page reads from environment.js.
     */
    private static class Environment {

        private static class Application {
            String identifier;
        }

        private static class Server {
            String baseURL;
            String protocolVersion;
        }

        private static class Device {
            String identifier;
            String os;
            String language;
        }

        private static class Document {
            String identifier;
            String title;
        }

        private static class User {
            String identifier;
            String firstName;
            String lastName;
            String email;
        }

        Application application;
        Server server;
        Document document;
        Device device;
        User user;
    }
}
