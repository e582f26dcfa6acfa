/*
 * Declares the authentication server's account endpoints as a Retrofit interface, which
 * ServiceGenerator turns into a working client. Each method posts its body as JSON and returns an
 * Observable of either a parsed TPUser or the raw Response, which the caller parses itself.
 */
package com.zalnolin.touchpoint.authsession;

import java.util.HashMap;

import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.POST;

import rx.Observable;

public interface AccountApi {

    @POST("/authenticate")
    Observable<TPUser> postForLogin(@Body TPUser user);

    @POST("/authenticate")
    Observable<TPUser> postForSocialLogin(@Body HashMap<String, String> parameters);

    @POST("/create-user")
    Observable<TPUser> postForCreateAccount(@Body TPUser user);

    @POST("/account-information")
    Observable<Response> postCheckToken(@Body HashMap<String, String> parameters);

    @POST("/reset-password")
    Observable<Response> postResetPassword(@Body TPUser user);

    /**
     * Uses the same path as postUpdateUserInfo; only the body differs.
     */
    @POST("/update-information")
    Observable<Response> postUpdatePassword(@Body HashMap<String, String> parameters);

    @POST("/update-information")
    Observable<TPUser> postUpdateUserInfo(@Body TPUser user);
}
