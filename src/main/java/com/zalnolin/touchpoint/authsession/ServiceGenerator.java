/*
 * Builds a Retrofit client for any interface and base URL, sending requests through OkHttp.
 */
package com.zalnolin.touchpoint.authsession;

import com.squareup.okhttp.OkHttpClient;

import retrofit.RestAdapter;
import retrofit.client.OkClient;

public class ServiceGenerator {

    private ServiceGenerator() {
    }

    public static <S> S createService(Class<S> serviceClass, String baseUrl) {
        // Logging is off, so no request or body reaches the log.
        RestAdapter.Builder builder = new RestAdapter.Builder().setLogLevel(RestAdapter.LogLevel.NONE).setEndpoint(baseUrl).setClient(new OkClient(new OkHttpClient()));
        return builder.build().create(serviceClass);
    }
}
