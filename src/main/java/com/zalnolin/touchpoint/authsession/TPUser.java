/*
 * Holds one account's fields and serves both as the JSON body sent to the account endpoints and as
 * the parsed reply. It also saves the profile to the app's default preferences. cacheData,
 * retrieveFromCache and clearCache use the same five keys, and none of them stores the password or
 * the success flag.
 */
package com.zalnolin.touchpoint.authsession;

import android.text.TextUtils;

import com.zalnolin.fmslib.FMSPreferences;

/**
 * Class to represent the account session.
 * Create / Login responds with this back.
 */
public class TPUser {

    private static final String CACHE_USER_EMAIL = "Email";
    private static final String CACHE_USER_ID = "Id";
    private static final String CACHE_USER_LAST = "Last";
    private static final String CACHE_USER_FIRST = "First";
    private static final String CACHE_USER_METHOD = "Method";

    private String method;

    /**
     * Public, and read through isSuccess. The server's reply sets it; on a user built locally it
     * keeps the default of false.
     */
    public boolean success;
    private String email;
    /**
     * Sent with login, create and update requests, but never cached or included in toString.
     */
    private String password;
    private String identifier;
    private String firstname;
    private String lastname;

    /**
     * Used for outgoing requests; email holds the username or address the user entered.
     */
    public TPUser(String email, String password){
        this.email = email;
        this.password = password;
    }

    /**
     * Creates an empty user, used before the cache is read, for the reset-password request and
     * after sign-out.
     */
    public TPUser() {}

    /**
     * A user is valid only when it has a non-empty identifier; a null or "" identifier, as on an
     * empty TPUser, gives false.
     */
    public boolean isValid() {
        if (TextUtils.isEmpty(this.identifier)) {
            return false;
        } else {
            return true;
        }
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    /**
     * Writes the current values, nulls included, under fixed keys in the default preferences;
     * retrieveFromCache reads the same keys back.
     */
    public void cacheData() {
        FMSPreferences.setPreferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, CACHE_USER_EMAIL, email);
        FMSPreferences.setPreferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, CACHE_USER_ID, identifier);
        FMSPreferences.setPreferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, CACHE_USER_LAST, lastname);
        FMSPreferences.setPreferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, CACHE_USER_FIRST, firstname);
        FMSPreferences.setPreferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, CACHE_USER_METHOD, method);
    }

    public void retrieveFromCache() {
        email = FMSPreferences.preferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, CACHE_USER_EMAIL);
        identifier = FMSPreferences.preferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, CACHE_USER_ID);
        lastname = FMSPreferences.preferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, CACHE_USER_LAST);
        firstname = FMSPreferences.preferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, CACHE_USER_FIRST);
        method = FMSPreferences.preferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, CACHE_USER_METHOD);
    }

    @Override
    public String toString() {
        // Joins the fields with commas and leaves out the password and method; for example, email
        // "x", identifier "7", last "Doe" and first "Ann" give x,7,Doe,Ann, and null fields print
        // as null.
        return email + "," + identifier + "," + lastname + "," + firstname;
    }

    /**
     * Overwrites each cached key with an empty string instead of removing it, and leaves the
     * object's own fields unchanged.
     */
    public void clearCache() {
        FMSPreferences.setPreferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, CACHE_USER_EMAIL, "");
        FMSPreferences.setPreferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, CACHE_USER_ID, "");
        FMSPreferences.setPreferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, CACHE_USER_LAST, "");
        FMSPreferences.setPreferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, CACHE_USER_FIRST, "");
        FMSPreferences.setPreferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, CACHE_USER_METHOD, "");
    }
}
