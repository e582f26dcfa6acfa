package com.zalnolin.fmslib.ui;

import android.graphics.drawable.Drawable;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.zalnolin.fmslib.FMSDelegatingWebViewClient;
import com.zalnolin.fmslib.FMSWebViewClientDelegate;
import com.zalnolin.fmslib.R;

import java.util.ArrayList;

/**
 * This web browser really is simple. But it gets the job done.
 *
 * When the fragment is part of a Navigation Controller, its back, forward and reload buttons
 * are put into the navigation controller's toolbar, and its own toolbar and navigation bar are
 * hidden. Otherwise it shows the title in its own navigation bar, together with an X button that
 * closes the browser, either by finishing the FMSSimpleWebBrowserActivity or by dismissing the
 * fragment.
 *
 * The URL and the title are read from the arguments under the keys "url" and "title".
 *
 * Usage:
 *
 * {
 *      FMSNavigationController navigationController = getNavigationController();
 *      if (navigationController != null) {
 *          FMSSimpleWebBrowser webBrowser = new FMSSimpleWebBrowser();
 *          Bundle arguments = new Bundle();
 *          arguments.putString("url", your_url);
 *          arguments.putString("title", your_title);
 *          webBrowser.setArguments(arguments);
 *          navigationController.pushFragment(webBrowser);
 *      }
 * }
 *
 */
// NB: We implement WebViewDelegate here to intercept page finish events in order to disable
// the back button when appropriate.
public class FMSSimpleWebBrowser extends FMSFragment implements FMSWebViewClientDelegate {

    private FMSWebView webView;
    private FMSToolbar toolbar;
    private FMSNavigationBar navigationBar;

    private FMSBarButtonItem backButtonItem;
    private FMSBarButtonItem forwardButtonItem;
    private FMSBarButtonItem reloadButtonItem;

    /**
     * Inflates the browser layout, which must contain navigationBar, toolbar and webView ids.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fms_simple_web_browser, container, false);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        navigationBar = view.findViewById(R.id.navigationBar);
        toolbar = view.findViewById(R.id.toolbar);

        // Without an activity no bar button items are built, and onPageFinished then leaves the
        // null back and forward items alone.
        final FMSFragmentActivity activity = getFragmentActivity();
        if (activity != null) {
            ArrayList<FMSBarButtonItem> barButtons = new ArrayList<>();

            Drawable backIcon = getResources().getDrawable(R.drawable.ic_arrow_back_black_24dp);
            // The click handlers read webView when clicked, so it may still be assigned below.
            backButtonItem = new FMSBarButtonItem(activity, backIcon, new FMSDebouncingOnClickListener() {
                public void doClick(View v) {
                    webView.goBack();
                }
            });
            // Enabled state is refreshed only in onPageFinished from canGoBack and canGoForward.
            backButtonItem.setEnabled(/* WebView can't go back yet */ false);
            barButtons.add(backButtonItem);

            Drawable forwardIcon = getResources().getDrawable(R.drawable.ic_arrow_forward_black_24dp);
            forwardButtonItem = new FMSBarButtonItem(activity, forwardIcon, new FMSDebouncingOnClickListener() {
                public void doClick(View v) {
                    webView.goForward();
                }
            });
            forwardButtonItem.setEnabled(/* WebView can't go forward yet */ false);
            barButtons.add(forwardButtonItem);

            Drawable reloadIcon = getResources().getDrawable(R.drawable.ic_refresh_black_24dp);
            reloadButtonItem = new FMSBarButtonItem(activity, reloadIcon, new FMSDebouncingOnClickListener() {
                public void doClick(View v) {
                    webView.reload();
                }
            });
            barButtons.add(reloadButtonItem);

            toolbar.setItems(barButtons);
        }

        webView = view.findViewById(R.id.webView);
        // Routes client callbacks back to this fragment through the FMSWebViewClientDelegate
        // methods below.
        webView.setWebViewClient(new FMSDelegatingWebViewClient(this));

        String titleForNavigationBar = null;

        Bundle arguments = getArguments();
        if (arguments != null) {
            String url = arguments.getString("url");
            if (url != null) {
                webView.loadUrl(url);
            }
            titleForNavigationBar = arguments.getString("title");
        }

        // A missing title becomes an empty string so the bars never get a null title.
        if (titleForNavigationBar == null) {
            titleForNavigationBar = "";
        }

        FMSNavigationController navigationController = getNavigationController();

        if (navigationController != null) {

            // If we have a NavigationController, add our items to the navigation controller's
            // tool bar, and hide our own toolbar and navigation bar.

            toolbar.setVisibility(View.GONE);
            navigationBar.setVisibility(View.GONE);

            FMSToolbar navigationControllerToolbar = navigationController.getToolbar();
            if (navigationControllerToolbar != null) {
                // The items are taken from our hidden toolbar; FMSToolbar.setItems detaches each
                // one from its current parent before adding it.
                navigationControllerToolbar.setItems(toolbar.getItems());
            }

            setTitle(titleForNavigationBar);

        } else {

            navigationBar.setTitle(titleForNavigationBar);

            // No NavigationController... we're being shown directly or in an Activity,
            // so our own navigation bar gets an X button to close the browser.

            ArrayList<FMSBarButtonItem> navBarButtons = new ArrayList<>();

            FMSBarButtonItem xButtonItem = new FMSBarButtonItem(
                    getFragmentActivity(),
                    getResources().getDrawable(R.drawable.fms_x),
                    new FMSDebouncingOnClickListener() {
                        public void doClick(View v) {
                            // Cache and history are cleared and a blank page is loaded before
                            // closing, so no page content stays in the WebView afterwards.
                            webView.clearCache(true);
                            webView.clearHistory();
                            webView.loadUrl("about:blank");
                            // Inside its own activity the browser finishes it with a slide-down
                            // exit; otherwise the fragment dismisses itself.
                            if (activity instanceof FMSSimpleWebBrowserActivity) {
                                activity.finish();
                                activity.overridePendingTransition(0, R.anim.fms_fragment_slide_down_exit);
                            } else {
                                dismiss(true, null);
                            }
                        }
                    });

            navBarButtons.add(xButtonItem);
            navigationBar.setRightItems(navBarButtons);

        }
    }

    public FMSNavigationBar getNavigationBar() {
        return navigationBar;
    }

    @Override
    public boolean shouldOverrideUrlLoading(FMSDelegatingWebViewClient client, WebView view, WebResourceRequest request) {
        // Returning false leaves every navigation to the WebView itself.
        return false;
    }

    @Override
    public void onReceivedSslError(FMSDelegatingWebViewClient client, WebView view, SslErrorHandler handler, SslError sslError) {
        return;
    }

    @Override
    public void onPageFinished(FMSDelegatingWebViewClient client, WebView view, String url) {
        // Called after every page load, which keeps the back and forward items in step with the
        // WebView history.
        if (backButtonItem != null) {
            backButtonItem.setEnabled(view.canGoBack());
        }
        if (forwardButtonItem != null) {
            forwardButtonItem.setEnabled(view.canGoForward());
        }
    }

    @Override
    public void onReceivedError(FMSDelegatingWebViewClient client, WebView view, WebResourceRequest request, WebResourceError error) {
        return;
    }

    @Override
    public void onReceivedHttpError(FMSDelegatingWebViewClient client, WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        return;
    }
}
