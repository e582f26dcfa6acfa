/*
 * Classifies the device as phone, narrow tablet or wide tablet, converts between dp and pixels,
 * keeps a persisted device identifier, and shows or hides the soft keyboard. The class and the
 * identifier are computed lazily on first use and cached in static fields. As a result, the first
 * call needs FMSApplication.getInstance() to supply a context, and later configuration changes do
 * not reclassify the device. The identifier is looked up first in memory, then in the default
 * FMSPreferences, and otherwise generated and written back.
 */
package com.zalnolin.fmslib;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.Locale;
import java.util.UUID;

/**
 * FMSDevice - Handy methods for dealing with device properties like screen size
 *
 */
public class FMSDevice
{
    // Operating system identifier
    public static final String OS = "androidos";
    
    /**
     * DeviceClassUnknown serves only as the "not yet computed" marker; getDeviceClass always
     * replaces it before returning.
     */
    public enum DeviceClass {
        DeviceClassPhone,
        DeviceClassNarrowTablet,
        DeviceClassWideTablet,
        DeviceClassUnknown
    }
    
    /**
     * Cached for the life of the process once any classification has been made.
     */
    private static DeviceClass deviceClass = DeviceClass.DeviceClassUnknown;
    
    @Deprecated
    /**
     * @deprecated
     * Use getDeviceClass() instead
     */
    public static DeviceClass deviceClass() {
        // Deprecated alias that shares the same cache.
        return getDeviceClass();
    }
    
    public static DeviceClass getDeviceClass() {
        if (deviceClass == DeviceClass.DeviceClassUnknown) {
            Context context = FMSApplication.getInstance();
            // The mask keeps only the screen-size bits of screenLayout.
            int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            
            switch (size) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
            case Configuration.SCREENLAYOUT_SIZE_XLARGE: {
                // Tablet: decide narrow or wide by the smaller screen dimension
                DisplayMetrics dm = context.getResources().getDisplayMetrics();
                // Using the smaller dimension makes the result independent of orientation. For
                // example, 800x1280 px at density 1.5 gives a threshold of 915 px, and 800 ≤ 915
                // gives a narrow tablet.
                float minPixels     = Math.min(dm.widthPixels, dm.heightPixels);
                float horiThreshold = FMSDevice.dpToPx(context, 610);
                
                if (minPixels <= horiThreshold) {
                    deviceClass = DeviceClass.DeviceClassNarrowTablet;
                } else {
                    deviceClass = DeviceClass.DeviceClassWideTablet;
                }
                break;
              }
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
            // Small, normal and any unrecognised or undefined size are all treated as a phone.
            default:
                deviceClass = DeviceClass.DeviceClassPhone;
                break;
            }
        }
        
        return deviceClass;
    }
    
    public static int dpToPx(Context context, float dp)
    {
        Resources r = context.getResources();
        
        // The cast truncates toward zero, so 610 dp at density 1.33 gives 811.3, which becomes
        // 811.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }
    
    
    public static float pxToDp(Context context, float px)
    {
        Resources r = context.getResources();
    
        DisplayMetrics metrics = r.getDisplayMetrics();
        float dp = px / metrics.density;
    
        // Rounds up and then casts to int, so the float returned is always whole: 100 px at
        // density 1.5 gives 66.67, which becomes 67.0.
        return (int) Math.ceil(dp);
    }
    
    public static boolean isNarrowTablet() {
        return getDeviceClass() == DeviceClass.DeviceClassNarrowTablet;
    }
    
    public static boolean isWideTablet() {
        return getDeviceClass() == DeviceClass.DeviceClassWideTablet;
    }
    
    public static boolean isTablet() {
        // Calling getDeviceClass twice only reads the cached value after the first call.
        return (getDeviceClass() == DeviceClass.DeviceClassNarrowTablet) || (getDeviceClass() == DeviceClass.DeviceClassWideTablet);
    }
    
    public static boolean isPhone() {
        return getDeviceClass() == DeviceClass.DeviceClassPhone;
    }
    
    //
    // Device id
    //
    private final static String kDeviceId = "DEVICE_ID";
    /**
     * An empty string marks an identifier not yet loaded this process.
     */
    private static String deviceId = "";
    
    /**
     * Get the currently running device's id
     * @return deviceId
     */
    public static String getSubscriptionId() {
        // Checks the in-memory cache first, then preferences, and generates a new identifier only
        // when both are empty.
        if (deviceId.length() == 0) {
            // Lookup the deviceId from preferences
            deviceId = FMSPreferences.preferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, kDeviceId);
            if (deviceId.length() == 0) {
                // No deviceId found? Create a new one!
                deviceId = UUID.randomUUID().toString().toUpperCase(Locale.US);
                // Persisted before returning, so later runs read the same identifier instead of
                // generating another.
                FMSPreferences.setPreferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, kDeviceId, deviceId);
                FMSLog.i("FMSDevice: Creating new device id: " + deviceId);
            }
        }
        
        return deviceId;
    }
    
    public static void showVirtualKeyboard(View view)
    {
        Context context = FMSApplication.getInstance();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // getSystemService may return null, in which case the request is silently skipped.
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }
    
    
    public static void hideVirtualKeyboard(View view)
    {
        // Uses the view's application window token, so the keyboard is hidden for that window.
        hideVirtualKeyboard(view.getApplicationWindowToken());
    }
    
    
    public static void hideVirtualKeyboard(IBinder windowToken)
    {
        Context context = FMSApplication.getInstance();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // HIDE_IMPLICIT_ONLY leaves the keyboard up if the user opened it explicitly.
            imm.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }
}
