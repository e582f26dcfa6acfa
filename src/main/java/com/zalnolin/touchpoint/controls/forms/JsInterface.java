/*
 * Declares the callbacks that a form page's JavaScript can call on the app; the
 * JavascriptInterface annotation on each method is what lets JavaScript call it once an
 * implementation is added to a WebView.
 */
package com.zalnolin.touchpoint.controls.forms;

import android.webkit.JavascriptInterface;

public interface JsInterface {

    @JavascriptInterface
    void receiveFormJsonString(String data);

    @JavascriptInterface
    void setPreferredLocation(String location);

    @JavascriptInterface
    void preview();

    @JavascriptInterface
    void submit();

    @JavascriptInterface
    void ready();

    @JavascriptInterface
    void setComplete();

    @JavascriptInterface
    void setIncomplete();

    @JavascriptInterface
    void print();

    @JavascriptInterface
    void email();

    @JavascriptInterface
    void close();

    @JavascriptInterface
    void markDocumentAsComplete(String formJson);

}
