/*
 * A WebView subclass that adds nothing; its constructors mirror WebView's, so layouts can inflate
 * it.
 */
package com.zalnolin.fmslib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class FMSWebView extends WebView {

    public FMSWebView (Context context) {
        super (context);
    }

    public FMSWebView (Context context, AttributeSet attrs) {
        super (context, attrs);
    }

    public FMSWebView (Context context, AttributeSet attrs, int defStyle) {
        super (context, attrs, defStyle);
    }
}
