package com.zalnolin.fmslib;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;
import java.util.TreeSet;

/**
 * This class contains utility methods for getting and setting local SharedPreferences.
 * <p>
 * A default base name for SharedPreferences files is available as {@link #DEFAULT_PREFERENCES_NAME}.
 * Current methods are:
 * <ul>
 *     <li>{@link #preferenceString(String, String)}
 *     <li>{@link #setPreferenceString(String, String, String)}
 *     <li>{@link #preferenceBoolean(String, String)}
 *     <li>{@link #setPreferenceBoolean(String, String, boolean)}
 *     <li>{@link #preferenceLong(String, String)}
 *     <li>{@link #setPreferenceLong(String, String, long)}
 *     <li>{@link #preferenceExists(String, String)}
 *     <li>{@link #clearPreferences(String)}
 *     <li>{@link #removePreference(String, String)}
 *     <li>{@link #keysMatching(String, String)}
 * </ul>
 */
public class FMSPreferences {

    /**
     * The default base name for SharedPreferences files.
     */
    public static String DEFAULT_PREFERENCES_NAME = "fms_preferences";

    /**
     * Retrieves a String value from preferences.
     *
     * @param preferencesName base name of the SharedPreferences file to use
     * @param key the preference key to retrieve
     * @return the value of a preference with the matching key, or an empty String
     * if a preference value does not exist for the specified key
     */
    public static String preferenceString(String preferencesName, String key) {
        // Every accessor looks the file up again by name on each call, so callers never hold a
        // SharedPreferences reference and the file is created on first access if absent.
        SharedPreferences sharedPreferences = FMSApplication.getInstance().getSharedPreferences(preferencesName,
                Context.MODE_PRIVATE);
        // A stored empty string and a missing key both come back as ""; use preferenceExists to
        // tell them apart.
        return sharedPreferences.getString(key, "");
    }

    /**
     * Stores a String value in preferences.
     *
     * @param preferencesName base name of the SharedPreferences file to use
     * @param key the key for the preference
     * @param value the value to store
     */
    public static void setPreferenceString(String preferencesName, String key, String value) {
        SharedPreferences sharedPreferences = FMSApplication.getInstance().getSharedPreferences(preferencesName,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        // apply() commits to memory at once and writes to disk asynchronously, so a read right
        // after sees the new value but a process kill may lose it.
        editor.apply();
    }

    /**
     * Retrieves a boolean value from preferences.
     *
     * @param preferencesName base name of the SharedPreferences file to use
     * @param key the preference key to retrieve
     * @return the value of a preference with the matching key, or false if a preference value
     * does not exist for the specified key
     */
    public static boolean preferenceBoolean(String preferencesName, String key) {
        SharedPreferences sharedPreferences = FMSApplication.getInstance().getSharedPreferences(preferencesName,
                Context.MODE_PRIVATE);
        // A missing key reads as false, the same as a stored false.
        return sharedPreferences.getBoolean(key, false);
    }

    /**
     * Stores a boolean value in preferences.
     *
     * @param preferencesName base name of the SharedPreferences file to use
     * @param key the key for the preference
     * @param value the value to store
     */
    public static void setPreferenceBoolean(String preferencesName, String key, boolean value) {
        SharedPreferences sharedPreferences = FMSApplication.getInstance().getSharedPreferences(preferencesName,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * Retrieves a long value from preferences.
     *
     * @param preferencesName base name of the SharedPreferences file to use
     * @param key the preference key to retrieve
     * @return the value of a preference with the matching key, or 0l if a preference value
     * does not exist for the specified key
     */
    public static long preferenceLong(String preferencesName, String key) {
        SharedPreferences sharedPreferences = FMSApplication.getInstance().getSharedPreferences(preferencesName,
                Context.MODE_PRIVATE);
        // A missing key reads as 0, the same as a stored 0.
        return sharedPreferences.getLong(key, 0l);
    }

    /**
     * Stores a long value in preferences.
     *
     * @param preferencesName base name of the SharedPreferences file to use
     * @param key the key for the preference
     * @param value the value to store
     */
    public static void setPreferenceLong(String preferencesName, String key, long value) {
        SharedPreferences sharedPreferences = FMSApplication.getInstance().getSharedPreferences(preferencesName,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    /**
     * Tests whether a preference exists for a given key.
     *
     * @param preferencesName base name of the SharedPreferences file to use
     * @param key the key for which to test the existence of a preference
     * @return true if a preference exists for the specified key; otherwise, false
     */
    public static boolean preferenceExists(String preferencesName, String key) {
        SharedPreferences sharedPreferences = FMSApplication.getInstance().getSharedPreferences(preferencesName,
                Context.MODE_PRIVATE);
        // True even when the stored value is of a different type than the getter later used.
        return sharedPreferences.contains(key);
    }

    /**
     * Clears all preferences in the specified SharedPreferences file.
     *
     * @param preferencesName base name of the SharedPreferences file to use
     */
    public static void clearPreferences(String preferencesName) {
        SharedPreferences sharedPreferences = FMSApplication.getInstance().getSharedPreferences(preferencesName,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // clear() is applied before any puts in the same editor, so it only empties this one named
        // file.
        editor.clear();
        editor.apply();
    }

    /**
     * Removes a preference with the matching key in the specified SharedPreferences file.
     *
     * @param preferencesName base name of the SharedPreferences file to use
     * @param key the key of the preference to remove
     */
    public static void removePreference(String preferencesName, String key) {
        SharedPreferences sharedPreferences = FMSApplication.getInstance().getSharedPreferences(preferencesName,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(key);
        editor.apply();
    }

    /**
     * Retrieves keys from a preferences file.
     *
     * @param preferencesName base name of the SharedPreferences file to query
     * @param keyPattern a regular expression to which to compare keys
     * @return A sorted set containing the keys from the specified preferences file that
     * match the specified regular expression.
     */
    public static Set<String> keysMatching(String preferencesName, String keyPattern) {
        SharedPreferences sharedPreferences = FMSApplication.getInstance().getSharedPreferences(preferencesName,
                Context.MODE_PRIVATE);
        // TreeSet gives the returned keys a sorted, natural string order regardless of map
        // iteration order.
        Set<String> results = new TreeSet<>();
        for (String key : sharedPreferences.getAll().keySet()) {
            // String.matches needs the whole key to match, so "abc" does not match pattern "b"; an
            // invalid pattern throws PatternSyntaxException.
            if (key.matches(keyPattern)) {
                results.add(key);
            }
        }
        return results;
    }

}
