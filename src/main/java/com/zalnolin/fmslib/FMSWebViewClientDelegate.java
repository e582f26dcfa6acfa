/*
 * Declares one method for each WebViewClient callback. Each method takes the
 * FMSDelegatingWebViewClient that received the callback as its first argument, then the callback's
 * own arguments. Every default body passes those arguments unchanged to the client's super_ method
 * of the same name and returns its result. An override that wants the stock behaviour in only some
 * cases can call that super_ method itself. The String-URL and WebResourceRequest overloads are
 * separate methods, so a change to one does not reach the other.
 */
package com.zalnolin.fmslib;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

/**
 * Receives the callbacks of an FMSDelegatingWebViewClient. Every method defaults to the
 * WebViewClient behaviour (through the client's super_ methods), so implementers override only
 * what they need.
 */
public interface FMSWebViewClientDelegate
{
    /**
     * Under WebViewClient rules, true means the delegate has handled the URL and the WebView does
     * not load it; false lets the load go on.
     */
    default boolean shouldOverrideUrlLoading(FMSDelegatingWebViewClient client, WebView webView, String url)
    {
        return client.super_shouldOverrideUrlLoading(webView, url);
    }
    
    /**
     * Request form of the callback above; the request also carries the HTTP method, the headers
     * and whether it targets the main frame.
     */
    default boolean shouldOverrideUrlLoading(FMSDelegatingWebViewClient client, WebView webView, WebResourceRequest request)
    {
        return client.super_shouldOverrideUrlLoading(webView, request);
    }
    
    default void onPageStarted(FMSDelegatingWebViewClient client, WebView webView, String url, Bitmap favicon)
    {
        client.super_onPageStarted(webView, url, favicon);
    }
    
    default void onPageFinished(FMSDelegatingWebViewClient client, WebView webView, String url)
    {
        client.super_onPageFinished(webView, url);
    }
    
    default void onLoadResource(FMSDelegatingWebViewClient client, WebView webView, String url)
    {
        client.super_onLoadResource(webView, url);
    }
    
    default void onPageCommitVisible(FMSDelegatingWebViewClient client, WebView webView, String url)
    {
        client.super_onPageCommitVisible(webView, url);
    }
    
    /**
     * Returning null lets the WebView fetch the resource itself; a non-null response is used
     * instead of the network result.
     */
    default WebResourceResponse shouldInterceptRequest(FMSDelegatingWebViewClient client, WebView webView, String url)
    {
        return client.super_shouldInterceptRequest(webView, url);
    }
    
    default WebResourceResponse shouldInterceptRequest(FMSDelegatingWebViewClient client, WebView webView, WebResourceRequest request)
    {
        return client.super_shouldInterceptRequest(webView, request);
    }
    
    /**
     * Whichever of cancelMsg and continueMsg gets sent decides whether the redirects are followed.
     */
    default void onTooManyRedirects(FMSDelegatingWebViewClient client, WebView webView, Message cancelMsg, Message continueMsg)
    {
        client.super_onTooManyRedirects(webView, cancelMsg, continueMsg);
    }
    
    default void onReceivedError(FMSDelegatingWebViewClient client, WebView view, int errorCode, String description, String failingUrl)
    {
        client.super_onReceivedError(view, errorCode, description, failingUrl);
    }
    
    default void onReceivedError(FMSDelegatingWebViewClient client, WebView webView, WebResourceRequest request, WebResourceError error)
    {
        client.super_onReceivedError(webView, request, error);
    }
    
    default void onReceivedHttpError(FMSDelegatingWebViewClient client, WebView webView, WebResourceRequest request, WebResourceResponse errorResponse)
    {
        client.super_onReceivedHttpError(webView, request, errorResponse);
    }
    
    /**
     * As with redirects, sending dontResend or resend decides whether the form data is posted
     * again.
     */
    default void onFormResubmission(FMSDelegatingWebViewClient client, WebView view, Message dontResend, Message resend)
    {
        client.super_onFormResubmission(view, dontResend, resend);
    }
    
    default void doUpdateVisitedHistory(FMSDelegatingWebViewClient client, WebView view, String url, boolean isReload)
    {
        client.super_doUpdateVisitedHistory(view, url, isReload);
    }
    
    /**
     * The handler must end with proceed or cancel; an override that calls neither leaves the load
     * waiting for an answer.
     */
    default void onReceivedSslError(FMSDelegatingWebViewClient client, WebView view, SslErrorHandler handler, SslError error)
    {
        client.super_onReceivedSslError(view, handler, error);
    }
    
    default void onReceivedClientCertRequest(FMSDelegatingWebViewClient client, WebView view, ClientCertRequest request)
    {
        client.super_onReceivedClientCertRequest(view, request);
    }
    
    /**
     * The handler takes credentials through proceed or gives up through cancel; host and realm
     * identify the challenge.
     */
    default void onReceivedHttpAuthRequest(FMSDelegatingWebViewClient client, WebView view, HttpAuthHandler handler, String host, String realm)
    {
        client.super_onReceivedHttpAuthRequest(view, handler, host, realm);
    }
    
    /**
     * True keeps the key event from the WebView, so the host handles it instead.
     */
    default boolean shouldOverrideKeyEvent(FMSDelegatingWebViewClient client, WebView view, KeyEvent event)
    {
        return client.super_shouldOverrideKeyEvent(view, event);
    }
    
    default void onUnhandledKeyEvent(FMSDelegatingWebViewClient client, WebView view, KeyEvent event)
    {
        client.super_onUnhandledKeyEvent(view, event);
    }
    
    default void onScaleChanged(FMSDelegatingWebViewClient client, WebView webView, float oldScale, float newScale)
    {
        client.super_onScaleChanged(webView, oldScale, newScale);
    }
    
    default void onReceivedLoginRequest(FMSDelegatingWebViewClient client, WebView webView, String realm, String account, String args)
    {
        client.super_onReceivedLoginRequest(webView, realm, account, args);
    }
}
