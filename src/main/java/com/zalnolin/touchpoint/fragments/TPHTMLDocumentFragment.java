/*
 * Shows a document in a WebView inside a fragment. HTML documents load their own URL, file
 * documents load through the Google Drive embedded viewer URL, and a "urlToShow" argument
 * overrides both. onCreateView reads the arguments and calls initWebView, which sets up the
 * WebView with two clients: a delegating client that calls back into shouldOverrideUrlLoading and
 * onPageFinished, and a chrome client that drives the progress bar, geolocation prompts and
 * full-screen custom views. The toolbar hands in prev/next/reload buttons through the setters, and
 * each navigation call moves the WebView history and then refreshes which buttons are enabled. The
 * isStoped flag and the custom-view fields are state shared by the lifecycle methods, the chrome
 * client and back-press handling.
 */
package com.zalnolin.touchpoint.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.zalnolin.fmslib.FMSDelegatingWebViewClient;
import com.zalnolin.fmslib.FMSWebViewClientDelegate;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSToolbar;
import com.zalnolin.fmslib.ui.FMSWebView;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.activity.TPMainActivity;
import com.zalnolin.touchpoint.bll.TPDocumentToolbar;
import com.zalnolin.touchpoint.model.TP;
import com.zalnolin.touchpoint.model.documents.TPDocument;
import com.zalnolin.touchpoint.model.documents.TPFileDocument;
import com.zalnolin.touchpoint.model.documents.TPHTMLDocument;

import java.util.List;

import org.json.JSONObject;

/**
 * Acts as the toolbar's navigation handler, the holder of its navigation buttons, and the delegate
 * that FMSDelegatingWebViewClient forwards URL and page events to.
 */
public class TPHTMLDocumentFragment extends TPDocumentFragment implements  TPDocumentToolbar.ToolbarNavigationHandler,
        TPDocumentToolbar.HasNavigationButtons, FMSWebViewClientDelegate {

    public final static String GOOGLE_DRIVE_BASE_URL = "http://drive.google.com/viewerng/viewer?embedded=true";

    /**
     * Assigned in onCreateView, so every method that uses it needs the view to have been created
     * first.
     */
    private FMSWebView customWebView;
    private ProgressBar progrssBar;
    private FrameLayout frameLayoutWeb;

    /**
     * Non-null only while a full-screen view from the page is shown; always set and cleared
     * together with mCustomViewCallback.
     */
    private View mCustomView;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;

    /**
     * Set to true in onDestroyView and back to false in onStart; while true, the progress methods
     * leave the bar alone.
     */
    private boolean isStoped;

    @Override
    public TPDocumentToolbar.DocumentOperations getDocumentOperations() {
        // Only HTML documents get the navigate operation, so file documents shown through the
        // viewer get just the inherited operations.
        TPDocumentToolbar.DocumentOperations ops = super.getDocumentOperations();

        if (document instanceof TPHTMLDocument) {
            ops.add(TPDocumentToolbar.DocumentOperation.navigate);
        }

        return ops;
    }

    /**
     * These buttons stay null until the toolbar sets them, which is why setButtonStates checks
     * each one for null.
     */
    private FMSBarButtonItem prevButton = null;
    @Override
    public FMSBarButtonItem getPrevButton()
    {
        return prevButton;
    }
    @Override
    public void setPrevButton(FMSBarButtonItem newButton)
    {
        prevButton = newButton;
    }

    private FMSBarButtonItem nextButton = null;
    @Override
    public FMSBarButtonItem getNextButton()
    {
        return nextButton;
    }
    @Override
    public void setNextButton(FMSBarButtonItem newButton)
    {
        nextButton = newButton;
    }

    private FMSBarButtonItem reloadButton = null;
    @Override
    public FMSBarButtonItem getReloadButton() { return reloadButton; }

    @Override
    public void setReloadButton(FMSBarButtonItem newButton) { this.reloadButton = newButton; }

    @Override
    public void navigateNext(Object button) {
        // History moves asynchronously, so onPageFinished recomputes the button states again once
        // the new page has loaded.
        customWebView.goForward();
        setButtonStates();
    }

    @Override
    public void navigatePrev(Object button) {
        customWebView.goBack();
        setButtonStates();
    }

    @Override
    public void navigateRefresh(Object button)
    {
        customWebView.reload();
        setButtonStates();
    }

    private void setButtonStates()
    {
        // Enabled state mirrors the WebView history, e.g. on the first page canGoBack is false and
        // prev stays disabled.
        if (prevButton != null) prevButton.setEnabled(customWebView.canGoBack());
        if (nextButton != null) nextButton.setEnabled(customWebView.canGoForward());
    }

    /**
     * HTML documents give their own URL, file documents give a viewer URL built from their remote
     * URL, and any other document type gives null.
     */
    String urlFromDocument() {
        if (document instanceof TPHTMLDocument) {
            return ((TPHTMLDocument)document).documentURL().toString();
        } else if (document instanceof TPFileDocument){
            return getGoogleDocUrlForDocument(document);
        } else {
            return null;
        }
    }

    /**
     * Expects the message data to hold "url" and "contentType" and msg.obj to hold the target
     * FMSWebView. PDF content is handed to a new PDF fragment; any other type is loaded into that
     * WebView.
     */
    Handler webViewHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            String url = data.getString("url");
            String contentType = data.getString("contentType");

            FMSWebView wv = (FMSWebView) msg.obj;

            // A type such as "application/pdf" matches the "/pdf" suffix; a null content type
            // skips this branch.
            if (contentType != null && contentType.endsWith("/pdf")) {

                TPPDFDocumentFragment pdfFragment = new TPPDFDocumentFragment();
                Bundle pdfArgs = new Bundle();
                pdfArgs.putString("remoteUrlOfPdf", url);
                pdfArgs.putString("title", "testHtmlTitle");
                pdfFragment.setArguments(pdfArgs);
                TPMainActivity mainActivity = (TPMainActivity) getLifecycleActivity();
                // If the fragment is no longer attached to an activity, the PDF fragment is built
                // but never shown.
                if (mainActivity != null) {
                    mainActivity.showNextFragment(pdfFragment);
                }

            } else if (TP.linkCanBeOpenedByGoogleDocs(contentType)){

                wv.loadUrl(url);

            } else {
                wv.loadUrl(url);
            }
        }
    };

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; input
     * arrives through getArguments().
     */
    public TPHTMLDocumentFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v("myLogs", "WebComponentActivity onCreate");

        rootView = inflater.inflate(R.layout.fpe_web_layout, container, false);

        customWebView = (FMSWebView)rootView.findViewById(R.id.WebView_Component);
        progrssBar = (ProgressBar) rootView.findViewById(R.id.progressBarLoading);
        // Without arguments the WebView is never configured and nothing is loaded.
        Bundle arr = getArguments();
        if (arr!= null)
        {
            String urlToShow = arr.getString("urlToShow");
            String title = arr.getString("title");
            if(title == null)
            title = "";
            setTitle(title);
            // A URL passed in the arguments takes priority over the one derived from the document.
            if(urlToShow == null)
             urlToShow = urlFromDocument();
            initWebView(urlToShow);
        }

        initBackgroundsForActivityMode();
        initButtons();

        // Sets the initial enabled state from the history of the WebView, which has only just been
        // set up.
        setButtonStates();

        return rootView;
    }

    @Override
    public void onStart() {
        // Cleared before super.onStart so progress updates work again once the view exists.
        isStoped = false;
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwards the resume to the WebView so that work it paused in onPause starts again.
        customWebView.onResume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected FMSToolbar getOldToolBar() {
        // Supplies the inherited toolbar logic with the bottom toolbar from this fragment's
        // layout.
        return (FMSToolbar)rootView.findViewById(R.id.bottomToolbar);
    }

    private void initBackgroundsForActivityMode() {
        FrameLayout frameLayoutWebView = (FrameLayout) rootView.findViewById(R.id.Frame_layout_web);

        FragmentActivity context = getLifecycleActivity();
        // The background color is applied only while attached, because the color lookup needs a
        // context.
        if (context != null) {
            frameLayoutWebView.setBackgroundColor(ContextCompat.getColor(context, R.color.fpa_audio_bg));
        }

        // The same frame is kept as the container that full-screen custom views are added to.
        frameLayoutWeb = (FrameLayout) rootView.findViewById(R.id.Frame_layout_web);
    }

    public void showLoadingProgress()
    {
        // Makes the bar visible only if it is currently GONE, and never after the view has been
        // destroyed.
        if(!isStoped)
        if (progrssBar.getVisibility() == View.GONE)
            progrssBar.setVisibility(View.VISIBLE);
    }

    public void hideLoadingProgress()
    {
        if(!isStoped)
            progrssBar.setVisibility(View.GONE);
    }

    @Override
    public void presentShareOptions(Object sender) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");

        // File documents share the viewer URL rather than the raw file URL.
        sendIntent.putExtra(Intent.EXTRA_TEXT, urlFromDocument());
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, document.title());

        startActivity(Intent.createChooser(sendIntent, getString(R.string.fms_share)));
    }


    public void initWebView(String urlToShow) {
        showLoadingProgress();
        customWebView.getSettings().setJavaScriptEnabled(true);
        customWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        customWebView.getSettings().setBuiltInZoomControls(true);
        customWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        customWebView.setScrollbarFadingEnabled(true);
        customWebView.getSettings().setLoadWithOverviewMode(true);
        customWebView.getSettings().setUseWideViewPort(false);

        customWebView.getSettings().setDomStorageEnabled(true);
        customWebView.getSettings().setDatabaseEnabled(true);

        customWebView.setWebViewClient(new FMSDelegatingWebViewClient(this));

        // With an empty URL, no chrome client is installed and nothing loads, so there are no
        // progress, geolocation or full-screen callbacks.
        if (urlToShow.length() > 0) {
            customWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int progress) {
                    // At 100 percent the spinner is hidden only once the WebView reports a URL;
                    // any lower value shows it again.
                    if (progress == 100) {
                        if (view.getUrl() != null)
                            hideLoadingProgress();
                    } else {
                        showLoadingProgress();
                    }
                }

                @Override
                public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
                    FragmentActivity activity = getLifecycleActivity();
                    // The request is denied at once when detached or destroyed, so the page still
                    // gets an answer without a dialog.
                    if (activity == null || isStoped) {
                        // The third argument, false, means the decision is not retained, so the
                        // origin is asked again next time.
                        callback.invoke(origin, false, false);
                        return;
                    }
                    new AlertDialog.Builder(activity)
                            .setMessage(origin + " wants to use your location.")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    callback.invoke(origin, true, false);
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    callback.invoke(origin, false, false);
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    // Dismissing the dialog counts as a denial, so the callback is
                                    // answered on every path out of the dialog.
                                    callback.invoke(origin, false, false);
                                }
                            })
                            .show();
                }

                @Override
                public void onShowCustomView(View view, CustomViewCallback callback) {
                    // Only one custom view at a time; a second one is refused by telling its
                    // callback that it is already hidden.
                    if (mCustomView != null) {
                        callback.onCustomViewHidden();
                        return;
                    }

                    // The view and its callback are stored so that onHideCustomView or
                    // hideCustomViewShow can later tear them down.
                    mCustomView = view;
                    mCustomViewCallback = callback;
                    ((ViewGroup) customWebView.getParent()).setVisibility(View.GONE);
                    frameLayoutWeb.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                }
                @Override
                public void onHideCustomView() {
                    if (mCustomView == null) {
                        return;
                    }

                    // Tears down in order: remove the view, notify the page, clear the field, then
                    // show the WebView's container again.
                    frameLayoutWeb.removeView(mCustomView);
                    mCustomViewCallback.onCustomViewHidden();
                    mCustomView = null;
                    ((ViewGroup) customWebView.getParent()).setVisibility(View.VISIBLE);
                }
            });

            customWebView.loadUrl(urlToShow);
        } else {
            hideLoadingProgress();
        }
    }

    private String getGoogleDocUrlForDocument(TPDocument document) {
        return getGoogleDocUrl(document.content().remoteURL().toString());
    }

    private String getGoogleDocUrl(String documentUrl) {
        Uri.Builder builder = Uri.parse(GOOGLE_DRIVE_BASE_URL).buildUpon();
        builder.appendQueryParameter("url", documentUrl);
        return builder.build().toString();
    }

    /**
     * True only while a full-screen custom view is on screen.
     */
    public boolean isCustomViewShow() {
        if (mCustomView != null)
            return true;
        return false;
    }

    /**
     * Performs the same teardown as the chrome client's onHideCustomView; used when back is
     * pressed.
     */
    public void hideCustomViewShow() {
        if (mCustomView == null) {
            return;
        }

        frameLayoutWeb.removeView(mCustomView);
        mCustomViewCallback.onCustomViewHidden();
        mCustomView = null;
        ((ViewGroup) customWebView.getParent()).setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onBackPressed() {
        // The first back press only leaves full screen and consumes the event.
        if (isCustomViewShow()) {
            hideCustomViewShow();
            return true;
        }
        // Otherwise it clears the cache (including disk files), clears the history and loads a
        // blank page before the inherited back handling runs.
        customWebView.clearCache(true);
        customWebView.clearHistory();
        customWebView.loadUrl("about:blank");
        return super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        customWebView.onPause();
    }

    @Override
    public void onDestroyView() {
        isStoped = true;
        super.onDestroyView();
    }

    /**
     * Returning true stops the WebView from loading the URL itself; returning false lets it load
     * normally.
     */
    @Override
    public boolean shouldOverrideUrlLoading(FMSDelegatingWebViewClient wrapper, WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        String scheme = uri.getScheme();
        String host = uri.getHost();

        switch(scheme) {
            case "mailto":
                // The recipient, subject, CC and body from the mailto link become extras of a send
                // intent shown through an email chooser.
                MailTo mailTo = MailTo.parse(uri.toString());

                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mailTo.getTo()});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
                emailIntent.putExtra(Intent.EXTRA_CC, mailTo.getCc());
                emailIntent.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());

                startActivity(Intent.createChooser(emailIntent, getString(R.string.fpa_choose_email_client)));
                view.reload();
                return true;
            case "zoomus": {
                // Hand the link to an installed app that can open it, if any
                Intent zoomIntent = new Intent(Intent.ACTION_VIEW, uri);
                TPMainActivity mainActivity = (TPMainActivity) getLifecycleActivity();
                if (mainActivity != null && zoomIntent.resolveActivity(mainActivity.getPackageManager()) != null) {
                    startActivity(zoomIntent);
                }
                // The link is consumed even when no installed app can handle it, so it never loads
                // inside the WebView.
                return true;
            }
            case "tel":
                Intent telIntent = new Intent(Intent.ACTION_DIAL, uri);
                startActivity(telIntent);
                view.reload();
                return true;
            case "http":
            case "https":
                // Matches only the "m." host or its "m-qa." variant of that domain; any other host
                // goes on to the metadata check.
                if (host != null && host.matches("m(-qa)?\\.touchpointstudio\\.com")) {
                    List<String> pathSegments = uri.getPathSegments();
                    // E.g. "/x/document/42" splits into [x, document, 42], which qualifies; the
                    // activity's return value then decides whether the WebView loads the URL.
                    if (pathSegments.size() >= 3 && pathSegments.get(1).equals("document")) {
                        TPMainActivity mainActivity = (TPMainActivity) getLifecycleActivity();
                        if (mainActivity != null) {
                            return mainActivity.openDocumentWithUrl(uri);
                        }
                    }
                }

                JSONObject metadata = document.metadata();
                if (metadata != null) {
                    // The disposition defaults to "webview"; any other value sends the link to the
                    // in-app browser instead.
                    String linkControl = metadata.optString("html-document-tapped-link-disposition", "webview");
                    if (!linkControl.equals("webview")) {
                        // If no activity is attached, the case falls through and the WebView loads
                        // the link itself.
                        TPMainActivity mainActivity = (TPMainActivity) getLifecycleActivity();
                        if (mainActivity != null) {
                            mainActivity.showWebBrowserWithArgs(uri);
                            return true;
                        }

                    }
                }
        }

        // Schemes that are not listed, and web links that no branch above handled, load in the
        // WebView.
        return false;
    }

    @Override
    public void onPageFinished(FMSDelegatingWebViewClient wrapper, WebView view, String url) {
        // Navigation state is refreshed here because the history is complete only once the page
        // has finished loading.
        setButtonStates();
    }

    private void initButtons()
    {

    }

    @Override
    public TPDocumentToolbar.HasNavigationButtons getNavigationObject() {
        // This fragment is its own holder of navigation buttons for the toolbar.
        return this;
    }

    @Override
    public boolean shouldNavigationActionsIncludeRefresh() {
        // Tells the toolbar to add a refresh action next to back and forward.
        return true;
    }
}
