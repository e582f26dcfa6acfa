/*
 * Shows a library's description page in a WebView and lets the user remove the library from the
 * server. getInstance packs the item's details URL, title and id into the arguments; onViewCreated
 * reads them, sets the title, moves the bottom bar into the navigation toolbar and loads the page
 * behind a spinner that hides when loading ends. Removal runs through a confirmation sheet, a JSON
 * POST built by initPostRequest, then on success a cleared library list cache and a dismissed
 * screen.
 */
package com.zalnolin.touchpoint.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.net.OkhttpClientServerFactory;
import com.zalnolin.fmslib.net.ResponseListener;
import com.zalnolin.fmslib.ui.FMSActivityIndicator;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.fmslib.ui.FMSToolbar;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.TouchpointControl;
import com.zalnolin.touchpoint.authsession.TPAuthSession;
import com.zalnolin.touchpoint.model.TPLibraryListHelper;
import com.zalnolin.touchpoint.model.TPLibraryListItem;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class TPLibraryDetailsFragment extends TPFragment {

    private WebView webView;
    private View rootView;
    private FMSActivityIndicator activityIndicator;
    private String libraryId;
    public static final String LIBRARY_DESCRIPTION_URL = "libraryHtmlContent";
    public static final String LIBRARY_TITLE = "libraryTitle";
    public static final String LIBRARY_ID = "libraryId";

    /**
     * Each call makes a new fragment; the item's values travel only through the arguments under
     * the three public keys.
     */
    public static TPLibraryDetailsFragment getInstance(TPLibraryListItem item) {
        TPLibraryDetailsFragment fragment = new TPLibraryDetailsFragment();
        Bundle args = new Bundle();
        args.putString(LIBRARY_DESCRIPTION_URL, item.getDetails());
        args.putString(LIBRARY_TITLE, item.getTitle());
        args.putString(LIBRARY_ID, item.getId());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

        rootView = inflater.inflate(R.layout.tplibrary_detail_fragment, container, false);
        webView = (WebView) rootView.findViewById(R.id.webView);
        // Cancel dismisses the screen with animation.
        rootView.findViewById(R.id.tvCancel).setOnClickListener(v -> dismiss(true, null ));
        rootView.findViewById(R.id.tvRemoveLibrary).setOnClickListener(v -> showRemovedConfirmationAlert());

        return rootView;
    }

    @Override
    public void onViewCreated( View view, Bundle savedInstanceState ) {
        super.onViewCreated(view, savedInstanceState);
        // Shown before the arguments are read; it is hidden when the page finishes, or at once
        // when there is no URL or no arguments.
        showActivityIndicator();

        Bundle args = getArguments();
        if (args != null) {

            String url = args.getString(LIBRARY_DESCRIPTION_URL);
            String title = args.getString(LIBRARY_TITLE);
            if( title == null ) {
                title = "";
            }

            libraryId = args.getString(LIBRARY_ID);
            // The title is set only when a navigation controller exists; a missing title becomes
            // an empty string.
            if (getNavigationController() != null) {
                setTitle(title);
            }
            updateBottomBar();
            // A null or empty URL skips the WebView setup and shows a short toast.
            if (!TextUtils.isEmpty(url)) {
                // The client must be set before loadUrl so onPageFinished hides the spinner for
                // this load.
                initWebView();
                webView.loadUrl(url);
            } else {
                hideActivityIndicator();
                Toast.makeText(this.getLifecycleActivity(), "Something went wrong", Toast.LENGTH_SHORT).show();
            }


        } else {
            hideActivityIndicator();
        }

    }

    private void initWebView() {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished( WebView view, String url ) {
                super.onPageFinished( view, url );
                hideActivityIndicator();
            }
        });
    }

    /**
     * The destructive action starts onRemoveClicked; cancel has no handler and only closes the
     * sheet.
     */
    private void showRemovedConfirmationAlert() {

        FragmentActivity activity = getLifecycleActivity();
        if( activity == null ) {
            return;
        }

        FMSAlertController alert = new FMSAlertController( activity, R.string.tplibrary_detail_alert_remove_title, R.string.tplibrary_detail_alert_remove_message, FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleActionSheet );

        alert.addAction(new FMSAlertAction( R.string.tplibrary_detail_alert_action_remove, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDestructive, action -> onRemoveClicked() ));

        alert.addAction(new FMSAlertAction( R.string.fms_cancel, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel, null ));

        alert.show();
    }

    private void onRemoveClicked() {

        // If offline: don't even try to contact the server...
        if( ! FMSUtils.isOnline() ) {
            return;
        }

        OkhttpClientServerFactory factory = new OkhttpClientServerFactory();
        Request request = this.initPostRequest( TouchpointControl.touchpointControl().getBaseURL() );
        factory.sendRequest(request, new ResponseListener() {
            @Override
            public void onResponseReceivedSuccess(InputStream in) {

                String returnedData = FMSUtils.stringFromInputStream(in);
                Log.v("response", returnedData);
                try {
                    // A body that is not JSON only prints a stack trace; the cache is cleared and
                    // the screen dismissed either way.
                    new JSONObject(returnedData);

                } catch (final Throwable tx) {
                    tx.printStackTrace();
                }
                // The list reloads from the server, not from the cache that still holds this
                // library; the sender's thread posts the dismiss to the UI thread.
                TPLibraryListHelper.clearCache();
                FragmentActivity activity = getLifecycleActivity();
                if (activity != null) activity.runOnUiThread(() -> dismiss(true, null));
            }

            @Override
            public void onResponseReceivedError(final String response) {

            }

        });
    }

    /**
     * Moves the items of the layout's own toolbar into the navigation toolbar and hides the layout
     * one; with no controller or toolbar the layout toolbar stays visible.
     */
    private void updateBottomBar() {

        if( getNavigationController() == null || getNavigationController().getToolbar() == null ) {
            return;
        }

        FMSToolbar fmsToolbar = rootView.findViewById(R.id.fmsToolbar);
        getNavigationController().getToolbar()
                .setItems( fmsToolbar.getItems() );
        fmsToolbar.setVisibility( View.GONE );
    }

    @Override
    public void onResume() {
        super.onResume();
        // Run again on resume so the navigation toolbar shows this screen's items after returning
        // to it.
        updateBottomBar();
    }

    /**
     * Builds a POST whose body names the user, the device subscription id and the library;
     * org.json drops the "library" key when libraryId is null.
     */
    protected Request initPostRequest( Uri baseUri) {

        // Adds one encoded "remove-library" path segment to the base URL.
        Uri uri = Uri.withAppendedPath(baseUri, "remove-library");

        // header sets Accept, replacing any earlier value; addHeader appends the other headers.
        final Request.Builder requestBuilder = new Request.Builder()
                .url(uri.toString())
                .header("Accept", "application/json")
                .addHeader( "Content-Type", "application/json; charset=UTF-8")
                .addHeader("CONNECTION", "keep-alive")
                .addHeader("X-Accept", "application/json");


        JSONObject jsonObject = new JSONObject();
        try{
            String deviceToken = FMSDevice.getSubscriptionId();
            jsonObject.put("identifier", TPAuthSession.getInstance().getUser().getIdentifier());
            jsonObject.put("deviceid", deviceToken);
            jsonObject.put( "library", libraryId );

            final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            final RequestBody bodyJSON = RequestBody.create(JSON, jsonObject.toString());
            requestBuilder.post(bodyJSON);

        } catch ( final JSONException je ) {
            je.printStackTrace();
        }

        final Request post = requestBuilder.build();

        return post;
    }

    /**
     * Created once and then reused; when the fragment is detached, none is created and nothing is
     * shown.
     */
    private void showActivityIndicator() {

        if( activityIndicator == null ) {
            FragmentActivity activity = getLifecycleActivity();
            if( activity != null ) {

                activityIndicator = new FMSActivityIndicator( activity, null, getString( R.string.dialog_loading ) );
            }
        }
        if( activityIndicator != null ) {
            activityIndicator.show();
        }
    }

    /**
     * Uses hide rather than dismiss, so the same indicator can be shown again.
     */
    private void hideActivityIndicator() {
        if( activityIndicator != null ) {
            activityIndicator.hide();
        }
    }
}
