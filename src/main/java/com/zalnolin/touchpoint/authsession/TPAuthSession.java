/*
 * Keeps the signed-in user for the app and wraps each account request in an RxJava Observable. A
 * single lazily built instance holds an AccountApi client and the current TPUser, which is loaded
 * from preferences at construction. The login, social login, create and update calls replace that
 * user and write it back to preferences when the server reports success. The password, reset and
 * token calls instead turn the JSON reply into SUCCESS, FAILURE or BAD_RESPONSE. Every chain times
 * out after 60 seconds, emits null instead of an error, pushes Retrofit errors to the caller's
 * subject and delivers results on the Android main thread.
 */
package com.zalnolin.touchpoint.authsession;

import android.util.Log;

import com.zalnolin.touchpoint.TouchpointControl;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.mime.TypedByteArray;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.BehaviorSubject;

/**
 * Maintains all the information about an authenticated session.
 */
public class TPAuthSession {

    /**
     * Codes emitted by the Integer observables: SUCCESS when the reply's "success" is true,
     * FAILURE when it is false or missing, and BAD_RESPONSE when the body is not a JSON object.
     */
    public static final int BAD_RESPONSE = -1;
    public static final int FAILURE = 0;
    public static final int SUCCESS = 1;

    /**
     * Built when the instance is created, before the constructor body runs, so TouchpointControl's
     * base URL must already be set. A null URL makes toString throw, getInstance fails and
     * instance stays null, so the next call tries again.
     */
    private final AccountApi mApiClient = ServiceGenerator.createService(AccountApi.class, TouchpointControl.touchpointControl().getBaseURL().toString());

    private static TPAuthSession instance;

    private TPAuthSession() {
        userInfo = new TPUser();
        userInfo.retrieveFromCache();
    }

    /**
     * The first call builds the client and loads the cached user; later calls return the same
     * object.
     */
    public static TPAuthSession getInstance() {
        if (instance == null)
            instance = new TPAuthSession();

        return instance;
    }

    public static final String AUTH_METHOD_FOUNTAINHEAD = "fountainhead";
    public static final String AUTH_METHOD_FACEBOOK = "facebook";
    public static final String AUTH_METHOD_GOOGLE = "google";
    public static final String AUTH_METHOD_LINKEDIN = "linkedin";


    /**
     * Starts from the preferences cache. Each successful login, create or update replaces it, and
     * clearAuthenticateCache replaces it with an empty TPUser.
     */
    private TPUser userInfo;

    /**
     * Fountainhead authentication
     * @param username
     * @param password
     * @param failureNotificationSubject
     * @return observable to TPUser info
     */
    public Observable<TPUser> getLoginObservable(final String username, String password, BehaviorSubject failureNotificationSubject) {
        // The username goes in the email field, so the server receives it as the login email.
        TPUser fIUser = new TPUser(username, password);

        return mApiClient.postForLogin(fIUser)
                .timeout(60, TimeUnit.SECONDS)
                .filter(user -> {
                    // This filter is used for its side effect: a successful reply is completed and
                    // cached, while a failed reply passes through unchanged for the caller to
                    // check with isSuccess.
                    if (user != null && user.isSuccess()) {
                        // An empty or missing email in the reply is filled from the username, so
                        // the cached record still holds what the user typed.
                        if (user.getEmail() == null || user.getEmail().length() == 0)
                            user.setEmail(username);
                        cacheUserInformation(user);
                    }
                    // Returning true keeps every reply in the stream, whether it succeeded or not.
                    return true;
                })
                .onErrorReturn(throwable -> {
                    // Only a RetrofitError (network or HTTP failure) reaches the subject; other
                    // errors, such as the 60-second timeout, are not forwarded.
                    if(throwable instanceof RetrofitError)
                        failureNotificationSubject.onNext(throwable);
                    // Subscribers therefore get a null TPUser instead of onError whenever the
                    // request fails, and must check for it.
                    return null;
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Social authentication
     * @param secret
     * @param email
     * @param method
     * @param failureNotificationSubject
     * @return observable to TPUser info
     */
    public Observable<TPUser> getSocialLoginObservable(String method, final String email, String secret, BehaviorSubject failureNotificationSubject) {
        // The map becomes the JSON body: the provider's secret is sent as "identifier", together
        // with the method and email.
        HashMap<String, String> socialIdentifierDictionary = new HashMap<>();
        socialIdentifierDictionary.put("identifier", secret);
        socialIdentifierDictionary.put("method", method);
        socialIdentifierDictionary.put("email", email);

        return mApiClient.postForSocialLogin(socialIdentifierDictionary)
                .timeout(60, TimeUnit.SECONDS)
                .filter(user -> {
                    // Handled as in login: on success the email falls back to the one passed in
                    // before the user is cached, and any failure emits null.
                    if (user != null && user.isSuccess()) {
                        if (user.getEmail() == null || user.getEmail().length() == 0)
                            user.setEmail(email);
                        cacheUserInformation(user);
                    }
                    return true;
                })
                .onErrorReturn(throwable -> {
                    if(throwable instanceof RetrofitError)
                        failureNotificationSubject.onNext(throwable);
                    return null;
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Create account
     * @param username
     * @param password
     * @param lastName
     * @param firstName
     * @param failureNotificationSubject
     * @return observable to TPUser info
     */
    public Observable<TPUser> getCreateAccountObservable(final String username, String password, String lastName, String firstName, BehaviorSubject failureNotificationSubject) {
        // Adds the names to the same email/password payload that login uses.
        TPUser fIUser = new TPUser(username, password);
        fIUser.setLastname(lastName);
        fIUser.setFirstname(firstName);

        return mApiClient.postForCreateAccount(fIUser)
                .timeout(60, TimeUnit.SECONDS)
                .filter(user -> {
                    if (user != null && user.isSuccess()) {
                        if (user.getEmail() == null || user.getEmail().length() == 0)
                            user.setEmail(username);
                        // Names the server leaves out are filled from the arguments; for example,
                        // a reply with an empty lastname caches the lastName passed here.
                        if (user.getLastname() == null || user.getLastname().length() == 0)
                            user.setLastname(lastName);
                        if (user.getFirstname() == null || user.getFirstname().length() == 0)
                            user.setFirstname(firstName);
                        cacheUserInformation(user);
                    }
                    return true;
                })
                .onErrorReturn(throwable -> {
                    if(throwable instanceof RetrofitError)
                        failureNotificationSubject.onNext(throwable);
                    return null;
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Keeps user information cached
     * @param userInfo
     */
    private void cacheUserInformation(TPUser userInfo) {
        // Replaces the session user with the server's object and writes it to preferences at once,
        // so a newly created session reloads it.
        this.userInfo = userInfo;
        this.userInfo.cacheData();
    }

    /**
     * Gets the user
     * @return TPUser containing current user info
     */
    public TPUser getUser() {
        return userInfo;
    }

    /**
     * Forgot password checks for valid email
     * @param emailAddress
     * @param failureNotificationSubject
     * @return If successful, returns 1
     */
    public Observable<Integer> getForgotPasswordObservable(String emailAddress, BehaviorSubject failureNotificationSubject) {
        // Only the email is set; the password and identifier stay null.
        TPUser fIUser = new TPUser();
        fIUser.setEmail(emailAddress);

        return mApiClient.postResetPassword(fIUser)
                .timeout(60, TimeUnit.SECONDS)
                .switchMap(response -> {
                    // Reads the raw body as bytes and decodes it with the platform default
                    // charset; the cast expects Retrofit to deliver a TypedByteArray body.
                    String json = new String(((TypedByteArray) response.getBody()).getBytes());
                    try {
                        JSONObject responseJson = new JSONObject(json);
                        // optBoolean gives false when "success" is absent, so a reply with only an
                        // "error" object maps to FAILURE.
                        if (responseJson.optBoolean("success"))
                            return Observable.just(SUCCESS);
                        else
                            return Observable.just(FAILURE);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A body that is not a JSON object sends a bare Throwable to the subject
                        // and emits BAD_RESPONSE (-1).
                        failureNotificationSubject.onNext(new Throwable());
                        return Observable.just(BAD_RESPONSE);
                    }
                })
                .onErrorReturn(throwable -> {
                    if(throwable instanceof RetrofitError)
                        failureNotificationSubject.onNext(throwable);
                    // As in the login chains, a request error emits null instead of an Integer
                    // code.
                    return null;
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Updates user info and caches it
     * @param username
     * @param password
     * @param lastName
     * @param firstName
     * @param failureNotificationSubject
     * @return observable to TPUser info
     */
    public Observable<TPUser> getUpdateAccountObservable(final String username, String password, String lastName, String firstName, BehaviorSubject failureNotificationSubject) {
        TPUser fIUser = new TPUser(username, password);
        fIUser.setLastname(lastName);
        fIUser.setFirstname(firstName);

        // Sends the full profile, password included, to the update endpoint. A successful reply is
        // completed from the arguments and cached as the new session user, as in account creation.
        return mApiClient.postUpdateUserInfo(fIUser)
                .timeout(60, TimeUnit.SECONDS)
                .filter(user -> {
                    if (user != null && user.isSuccess()) {
                        if (user.getEmail() == null || user.getEmail().length() == 0)
                            user.setEmail(username);
                        if (user.getLastname() == null || user.getLastname().length() == 0)
                            user.setLastname(lastName);
                        if (user.getFirstname() == null || user.getFirstname().length() == 0)
                            user.setFirstname(firstName);
                        cacheUserInformation(user);
                    }
                    return true;
                })
                .onErrorReturn(throwable -> {
                    if(throwable instanceof RetrofitError)
                        failureNotificationSubject.onNext(throwable);
                    return null;
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Signs the user out locally: it blanks the cached preference fields, then puts in an empty
     * TPUser whose identifier is null, so getUser().isValid() returns false.
     */
    public void clearAuthenticateCache() {

        if (userInfo != null)
            userInfo.clearCache();

        userInfo = new TPUser();

    }

    /**
     * Updates password
     * @param oldPassword
     * @param newPassword
     * @param failureNotificationSubject
     * @return If successful, returns 1
     */
    public Observable<Integer> getUpdatePasswordObservable(String oldPassword, String newPassword, BehaviorSubject failureNotificationSubject) {
        HashMap<String, String> parameters = new HashMap<>();
        // The identifier comes from the cached session user; after clearAuthenticateCache it is
        // null.
        parameters.put("identifier", getInstance().getUser().getIdentifier());
        parameters.put("oldPassword", oldPassword);
        parameters.put("newPassword", newPassword);

        return mApiClient.postUpdatePassword(parameters)
                .timeout(60, TimeUnit.SECONDS)
                .switchMap(response -> {
                    String json = new String(((TypedByteArray) response.getBody()).getBytes());
                    try {
                        JSONObject responseJson = new JSONObject(json);
                        // The "error" object may be missing, so its type is only logged when
                        // present.
                        JSONObject error = responseJson.optJSONObject("error");
                        if (error != null)
                            Log.v("type", error.optString("type"));
                        if (responseJson.optBoolean("success"))
                            return Observable.just(SUCCESS);
                        else
                            return Observable.just(FAILURE);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        failureNotificationSubject.onNext(new Throwable());
                        return Observable.just(BAD_RESPONSE);
                    }
                })
                .onErrorReturn(throwable -> {
                    if(throwable instanceof RetrofitError)
                        failureNotificationSubject.onNext(throwable);
                    return null;
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Posts the current identifier to the account-information endpoint and maps the reply's
     * success flag to SUCCESS, FAILURE or BAD_RESPONSE, as the password calls do.
     */
    public Observable<Integer> getCheckTokenObservable(BehaviorSubject failureNotificationSubject) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("identifier", getInstance().getUser().getIdentifier());
        return mApiClient.postCheckToken(parameters)
                .timeout(60, TimeUnit.SECONDS)
                .switchMap(response -> {
                    String json = new String(((TypedByteArray) response.getBody()).getBytes());
                    try {
                        JSONObject responseJson = new JSONObject(json);
                        if (responseJson.optBoolean("success"))
                            return Observable.just(SUCCESS);
                        else
                            return Observable.just(FAILURE);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        failureNotificationSubject.onNext(new Throwable());
                        return Observable.just(BAD_RESPONSE);
                    }
                })
                .onErrorReturn(throwable -> {
                    if(throwable instanceof RetrofitError)
                        failureNotificationSubject.onNext(throwable);
                    return null;
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Gets user identifier
     * @return identifier for current user
     */
    public String getIdentifier() {
        // userInfo is set in the constructor and is only ever replaced by non-null users, so this
        // normally returns that user's identifier, which may itself be null; the empty string
        // covers a null userInfo.
        if(userInfo != null)
            return userInfo.getIdentifier();
        return "";
    }
}
