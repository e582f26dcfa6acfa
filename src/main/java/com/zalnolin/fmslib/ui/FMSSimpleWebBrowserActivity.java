/*
 * Creates the browser fragment only on the first creation and passes the launching Intent's extras
 * on as its arguments.
 */
package com.zalnolin.fmslib.ui;

import android.os.Bundle;

/**
 * Shows an FMSSimpleWebBrowser for the Intent's extras "url" and "title".
 */
public class FMSSimpleWebBrowserActivity extends FMSFragmentActivity {

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // After a re-creation the fragment manager restores the browser itself.
        if (savedInstanceState == null) {
            FMSSimpleWebBrowser webBrowser = new FMSSimpleWebBrowser();
            // getExtras returns null when the Intent has no extras, and the fragment then gets no
            // arguments.
            webBrowser.setArguments(getIntent().getExtras());
            setRootFragment(webBrowser);
        }
    }
}
