package com.zalnolin.fmslib.net.webservice;

import android.net.Uri;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.util.concurrent.TimeUnit;

import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;

/**
 *
 * This class will instantiate a new WebService module.
 *
 */
public class FMSWebservice
{
    public static String FMSWebserviceHostname()
    {
        return FMSApplication.getInstance().getString(R.string.fms_webservice_hostname);
    }

    public static String FMSWebserviceProtocol()
    {
        return FMSApplication.getInstance().getString(R.string.fms_webservice_protocol);
    }

    public static OkHttpClient newOkHttpClient()
    {
        OkHttpClient c = new OkHttpClient();

        c.setConnectTimeout(30, TimeUnit.SECONDS);
        c.setReadTimeout(30, TimeUnit.SECONDS);
        c.setWriteTimeout(30, TimeUnit.SECONDS);

        // The user agent is read from the application on every request, so a later change to it
        // applies to calls already configured. addHeader appends rather than replacing any
        // existing User-Agent.
        c.interceptors().add(chain -> {
            Request request = chain.request();

            FMSApplication app = FMSApplication.getInstance();
            String ua = app.getUserAgentString();

            request = request.newBuilder().addHeader("User-Agent", ua).build();

            return chain.proceed(request);
        });

        return c;
    }

    /**
     * Wraps a new OkHttp client in Retrofit's client adapter.
     */
    private static OkClient newOkClient()
    {
        OkHttpClient c = newOkHttpClient();
        return new OkClient(c);
    }


    /**
     * Each call creates a new client instead of reusing a shared one.
     */
    public static <T> T FMSWebservice(Class<T> service)
    {
        return (FMSWebservice(newOkClient(), service));
    }

    public static <T> T FMSWebservice(OkClient client, Class<T> service)
    {
        Uri uri = new Uri.Builder()
                .scheme(FMSWebserviceProtocol())
                .encodedAuthority(FMSWebserviceHostname())
                .build();

        return FMSWebservice(uri, client, service);
    }

    public static <T> T FMSWebservice(Uri uri, Class<T> service)
    {
        return FMSWebservice(uri, newOkClient(), service);
    }

    public static <T> T FMSWebservice(Uri uri, OkClient client, Class<T> service)
    {
        String mURL = uri.toString();

        GsonBuilder gsonb = new GsonBuilder();
        // Null fields are written as JSON null instead of being left out of request bodies.
        gsonb.serializeNulls();
        Gson mGson = gsonb.create();

        GsonConverter gc = new GsonConverter(mGson);

        RestAdapter.Builder builder = new RestAdapter.Builder();

        builder.setEndpoint(mURL);
        builder.setConverter(gc);
        builder.setClient(client);

        RestAdapter adapter = builder.build();
        return adapter.create(service);
    }
}
