/*
 * Keeps a context for subclasses. The base updateFeatureTopBannerView does nothing, so a flavour
 * that wants a banner overrides it and uses the given UI handler.
 */
package com.zalnolin.touchpoint.bll.documentlist;

import android.content.Context;
import android.os.Handler;

/**
 * Hook for a flavour's own top banner on the standard library screen. The base target has none:
 * the library's static-feature banner is drawn by the screen itself.
 */
public class BaseBannerController {
    protected final Context context;

    public BaseBannerController(Context context) {
        this.context = context;
    }

    public void updateFeatureTopBannerView(Handler uiHandler) {
    }
}
