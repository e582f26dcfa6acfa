/*
 * Forwards each WebView callback to an optional FMSWebViewClientDelegate, passing this client as
 * the first argument. When no delegate is set, it runs the inherited WebViewClient behaviour
 * instead. Each override reads the delegate field once into a local variable, so the null check
 * and the call see the same reference even if setDelegate runs in between. The super_ methods at
 * the end reach the inherited behaviour directly. A delegate holding this client can use them to
 * get the default handling without being called again through the matching override.
 */
package com.zalnolin.fmslib;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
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
import android.webkit.WebViewClient;

/**
 * WebViewClient that forwards every callback to an optional delegate,
 * falling back to the default WebViewClient behaviour when none is set.
 */
public class FMSDelegatingWebViewClient extends WebViewClient
{
    /**
     * Null by default and whenever cleared; every override checks it on each callback, so a change
     * takes effect on the next callback.
     */
    private FMSWebViewClientDelegate delegate;
    
    /**
     * Leaves the delegate null, so every callback takes the inherited path until setDelegate is
     * called.
     */
    public FMSDelegatingWebViewClient()
    {
    }
    
    public FMSDelegatingWebViewClient(FMSWebViewClientDelegate delegate)
    {
        // Chains to the no-argument constructor before storing the delegate; passing null behaves
        // the same as the no-argument form.
        this();
        this.delegate = delegate;
    }
    
    /**
     * Passing null returns every callback to the inherited WebViewClient behaviour.
     */
    public void setDelegate(FMSWebViewClientDelegate delegate)
    {
        this.delegate = delegate;
    }
    
    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url)
    {
        // Copying the field first means a concurrent setDelegate(null) cannot cause a
        // NullPointerException between the check and the call.
        FMSWebViewClientDelegate delegate = this.delegate;
        if (delegate != null) {
            // The delegate's boolean goes straight back to the WebView: true means the host
            // handles the URL and the WebView does not load it.
            return delegate.shouldOverrideUrlLoading(this, webView, url);
        }
        return super.shouldOverrideUrlLoading(webView, url);
    }
    
    
    /**
     * The WebResourceRequest overload belongs to a newer API level; the annotation only silences
     * lint and adds no runtime version check.
     */
    @SuppressLint("NewApi")
    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request)
    {
        FMSWebViewClientDelegate delegate = this.delegate;
        if (delegate != null) {
            return delegate.shouldOverrideUrlLoading(this, webView, request);
        }
        return super.shouldOverrideUrlLoading(webView, request);
    }
    
    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favicon)
    {
        FMSWebViewClientDelegate delegate = this.delegate;
        if (delegate != null) {
            // For void callbacks the inherited method runs only when there is no delegate, so a
            // delegate that also wants the default must call super_onPageStarted itself.
            delegate.onPageStarted(this, webView, url, favicon);
        } else {
            super.onPageStarted(webView, url, favicon);
        }
    }
    
    @Override
    public void onPageFinished(WebView webView, String url)
    {
        FMSWebViewClientDelegate delegate = this.delegate;
        if (delegate != null) {
            delegate.onPageFinished(this, webView, url);
        } else {
            super.onPageFinished(webView, url);
        }
    }
    
    @Override
    public void onLoadResource(WebView webView, String url)
    {
        FMSWebViewClientDelegate delegate = this.delegate;
        if (delegate != null) {
            delegate.onLoadResource(this, webView, url);
        } else {
            super.onLoadResource(webView, url);
        }
    }
    
    
    /**
     * TargetApi only informs lint; nothing here checks the running API level before forwarding.
     */
    @TargetApi(23)
    @Override
    public void onPageCommitVisible(WebView webView, String url)
    {
        FMSWebViewClientDelegate delegate = this.delegate;
        if (delegate != null) {
            delegate.onPageCommitVisible(this, webView, url);
        } else {
            super.onPageCommitVisible(webView, url);
        }
    }
    
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, String url)
    {
        // WebView calls this off the UI thread, which is another reason to read the field into a
        // local before the null check.
        FMSWebViewClientDelegate delegate = this.delegate;
        if (delegate != null) {
            // A null result lets the WebView load the resource normally, while a non-null response
            // is used in place of the network result.
            return delegate.shouldInterceptRequest(this, webView, url);
        }
        return super.shouldInterceptRequest(webView, url);
    }
    
    @TargetApi(21)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request)
    {
        FMSWebViewClientDelegate delegate = this.delegate;
        if (delegate != null) {
            return delegate.shouldInterceptRequest(this, webView, request);
        }
        return super.shouldInterceptRequest(webView, request);
    }
    
    @Override
    public void onTooManyRedirects(WebView webView, Message cancelMsg, Message continueMsg)
    {
        FMSWebViewClientDelegate delegate = this.delegate;
        if (delegate != null) {
            // The delegate receives both Message objects and chooses which one to send; the
            // inherited behaviour sends the cancel message.
            delegate.onTooManyRedirects(this, webView, cancelMsg, continueMsg);
        } else {
            super.onTooManyRedirects(webView, cancelMsg, continueMsg);
        }
    }
    
    /**
     * The deprecated int-code overload is forwarded separately from the WebResourceError one, so
     * the delegate receives whichever form the WebView invokes.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
        FMSWebViewClientDelegate delegate = this.delegate;
        if (delegate != null) {
            delegate.onReceivedError(this, view, errorCode, description, failingUrl);
        } else {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }
    
    @TargetApi(23)
    @Override
    public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error)
    {
        FMSWebViewClientDelegate delegate = this.delegate;
        if (delegate != null) {
            // Reaches the delegate's four-argument form; the two error overloads meet at the
            // delegate only if it routes them together.
            delegate.onReceivedError(this, webView, request, error);
        } else {
            super.onReceivedError(webView, request, error);
        }
    }
    
    @TargetApi(23)
    @Override
    public void onReceivedHttpError(WebView webView, WebResourceRequest request, WebResourceResponse errorResponse)
    {
        FMSWebViewClientDelegate delegate = this.delegate;
        if (delegate != null) {
            // HTTP error responses arrive here separately from network-level errors, carrying the
            // server's response.
            delegate.onReceivedHttpError(this, webView, request, errorResponse);
        } else {
            super.onReceivedHttpError(webView, request, errorResponse);
        }
    }
    
    
    @Override
    public void onFormResubmission(WebView view, Message dontResend, Message resend)
    {
        FMSWebViewClientDelegate delegate = this.delegate;
        if (delegate != null) {
            // The delegate decides whether to send the dontResend or the resend message; the
            // inherited behaviour does not resend.
            delegate.onFormResubmission(this, view, dontResend, resend);
        } else {
            super.onFormResubmission(view, dontResend, resend);
        }
    }
    
    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload)
    {
        FMSWebViewClientDelegate delegate = this.delegate;
        if (delegate != null) {
            delegate.doUpdateVisitedHistory(this, view, url, isReload);
        } else {
            super.doUpdateVisitedHistory(view, url, isReload);
        }
    }
    
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
    {
        FMSWebViewClientDelegate delegate = this.delegate;
        if (delegate != null) {
            // The SslErrorHandler decision passes entirely to the delegate; without a delegate,
            // the inherited behaviour cancels the load.
            delegate.onReceivedSslError(this, view, handler, error);
        } else {
            super.onReceivedSslError(view, handler, error);
        }
    }
    
    @TargetApi(21)
    @Override
    public void onReceivedClientCertRequest(WebView view, ClientCertRequest request)
    {
        FMSWebViewClientDelegate delegate = this.delegate;
        if (delegate != null) {
            // Without a delegate, the inherited behaviour cancels the client-certificate request.
            delegate.onReceivedClientCertRequest(this, view, request);
        } else {
            super.onReceivedClientCertRequest(view, request);
        }
    }
    
    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm)
    {
        FMSWebViewClientDelegate delegate = this.delegate;
        if (delegate != null) {
            // The delegate owns the HttpAuthHandler response; the inherited behaviour cancels the
            // authentication request.
            delegate.onReceivedHttpAuthRequest(this, view, handler, host, realm);
        } else {
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }
    }
    
    @Override
    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event)
    {
        FMSWebViewClientDelegate delegate = this.delegate;
        if (delegate != null) {
            // Returning true tells the WebView that the host application consumes this key event.
            return delegate.shouldOverrideKeyEvent(this, view, event);
        }
        return super.shouldOverrideKeyEvent(view, event);
    }
    
    @Override
    public void onUnhandledKeyEvent(WebView view, KeyEvent event)
    {
        FMSWebViewClientDelegate delegate = this.delegate;
        if (delegate != null) {
            // Reached for key events the WebView did not consume.
            delegate.onUnhandledKeyEvent(this, view, event);
        } else {
            super.onUnhandledKeyEvent(view, event);
        }
    }
    
    @Override
    public void onScaleChanged(WebView webView, float oldScale, float newScale)
    {
        FMSWebViewClientDelegate delegate = this.delegate;
        if (delegate != null) {
            delegate.onScaleChanged(this, webView, oldScale, newScale);
        } else {
            super.onScaleChanged(webView, oldScale, newScale);
        }
    }
    
    @Override
    public void onReceivedLoginRequest(WebView webView, String realm, String account, String args)
    {
        FMSWebViewClientDelegate delegate = this.delegate;
        if (delegate != null) {
            // The delegate receives the raw realm, account and args strings unchanged.
            delegate.onReceivedLoginRequest(this, webView, realm, account, args);
        } else {
            super.onReceivedLoginRequest(webView, realm, account, args);
        }
    }
    
    //
    // Direct access to the default WebViewClient behaviour, for use by delegates
    //
    
    public boolean super_shouldOverrideUrlLoading(WebView webView, String url)
    {
        // These pass-throughs bypass the delegate check entirely, returning or performing exactly
        // what WebViewClient itself would do.
        return super.shouldOverrideUrlLoading(webView, url);
    }
    
    public boolean super_shouldOverrideUrlLoading(WebView webView, WebResourceRequest request)
    {
        return super.shouldOverrideUrlLoading(webView, request);
    }
    
    public void super_onPageStarted(WebView webView, String url, Bitmap favicon)
    {
        super.onPageStarted(webView, url, favicon);
    }
    
    public void super_onPageFinished(WebView webView, String url)
    {
        super.onPageFinished(webView, url);
    }
    
    public void super_onLoadResource(WebView webView, String url)
    {
        super.onLoadResource(webView, url);
    }
    
    public void super_onPageCommitVisible(WebView webView, String url)
    {
        super.onPageCommitVisible(webView, url);
    }
    
    public WebResourceResponse super_shouldInterceptRequest(WebView webView, String url)
    {
        return super.shouldInterceptRequest(webView, url);
    }
    
    public WebResourceResponse super_shouldInterceptRequest(WebView webView, WebResourceRequest request)
    {
        return super.shouldInterceptRequest(webView, request);
    }
    
    public void super_onTooManyRedirects(WebView webView, Message cancelMsg, Message continueMsg)
    {
        super.onTooManyRedirects(webView, cancelMsg, continueMsg);
    }
    
    public void super_onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
        super.onReceivedError(view, errorCode, description, failingUrl);
    }
    
    public void super_onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error)
    {
        super.onReceivedError(webView, request, error);
    }
    
    public void super_onReceivedHttpError(WebView webView, WebResourceRequest request, WebResourceResponse errorResponse)
    {
        super.onReceivedHttpError(webView, request, errorResponse);
    }
    
    public void super_onFormResubmission(WebView view, Message dontResend, Message resend)
    {
        super.onFormResubmission(view, dontResend, resend);
    }
    
    public void super_doUpdateVisitedHistory(WebView view, String url, boolean isReload)
    {
        super.doUpdateVisitedHistory(view, url, isReload);
    }
    
    public void super_onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
    {
        // Calling this applies the inherited SSL error handling, which cancels the load.
        super.onReceivedSslError(view, handler, error);
    }
    
    public void super_onReceivedClientCertRequest(WebView view, ClientCertRequest request)
    {
        super.onReceivedClientCertRequest(view, request);
    }
    
    public void super_onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm)
    {
        // Calling this applies the inherited authentication handling, which cancels the request.
        super.onReceivedHttpAuthRequest(view, handler, host, realm);
    }
    
    public boolean super_shouldOverrideKeyEvent(WebView view, KeyEvent event)
    {
        return super.shouldOverrideKeyEvent(view, event);
    }
    
    public void super_onUnhandledKeyEvent(WebView view, KeyEvent event)
    {
        super.onUnhandledKeyEvent(view, event);
    }
    
    public void super_onScaleChanged(WebView webView, float oldScale, float newScale)
    {
        super.onScaleChanged(webView, oldScale, newScale);
    }
    
    public void super_onReceivedLoginRequest(WebView webView, String realm, String account, String args)
    {
        // Pass-through for the login-request callback, as with the other super_ methods.
        super.onReceivedLoginRequest(webView, realm, account, args);
    }
}
