/*
 * Builds a GeoNames searchJSON URL from the query text, filters and paging values, and sends it on
 * a background thread through FMSRestClient. It then parses the "geonames" array into
 * FMSGeoNamesSearchResult objects for the caller's FMSGeoNamesCompletion. The tag rides on the
 * OkHttp request and comes back unchanged with each result or error, so callers can match replies
 * to searches.
 */
package com.zalnolin.fmslib.net;

import android.net.Uri;

import com.zalnolin.fmslib.FMSUtils;
import com.squareup.okhttp.Request;

import org.json.JSONArray;
import org.json.JSONObject;

public class FMSGeoNamesClient {
	private final String username;
	/**
	 * Chooses both scheme and host: https with secure.geonames.org, or http with api.geonames.org.
	 */
	private final boolean isSecure;

	public FMSGeoNamesClient(String username, boolean isSecure) {
		this.username = username;
		this.isSecure = isSecure;
	}

	public enum SearchMode {
		any, equals, startsWith
	}

	/**
	 * The three filter arrays must not be null because each one is iterated directly; pass empty
	 * arrays to send no filter. Each element becomes a repeated parameter, so countries
	 * {"FR","DE"} gives country=FR&country=DE.
	 */
	public void search(String name, SearchMode mode, int maxrowsToReturn,
			int startRow, String[] countriesList, String[] featureClassesList,
			String[] featureCodesList, FMSGeoNamesCompletion completion,
			Object tag) {

		Uri.Builder b = new Uri.Builder();
		b.scheme(isSecure ? "https" : "http");
		b.authority(isSecure ? "secure.geonames.org" : "api.geonames.org");
		b.path("/searchJSON");
		b.appendQueryParameter("username", username);

		String searchMode = "name_startsWith";
		switch (mode) {
		case any:
			searchMode = "name";
			break;
		case startsWith:
			searchMode = "name_startsWith";
			break;
		case equals:
			searchMode = "name_equals";
		}
		b.appendQueryParameter(searchMode, name);
		// Values above 1000 are capped, so 2500 is sent as maxRows=1000; zero and negative values
		// pass through unchanged.
		b.appendQueryParameter("maxRows",
				Integer.toString(maxrowsToReturn > 1000 ? 1000
						: maxrowsToReturn));
		// A negative startRow leaves the parameter out entirely.
		if (startRow >= 0)
			b.appendQueryParameter("startRow", Integer.toString(startRow));
		for (String country : countriesList)
			b.appendQueryParameter("country", country);

		for (String featureClass : featureClassesList)
			b.appendQueryParameter("featureClass", featureClass);

		for (String featureCode : featureCodesList)
			b.appendQueryParameter("featureCode", featureCode);

		b.appendQueryParameter("isNameRequired", "true");

		final Uri u = b.build();

		com.squareup.okhttp.Request.Builder requestBuilder = new com.squareup.okhttp.Request.Builder();
		requestBuilder.url(u.toString());
		requestBuilder.tag(tag);
		final Request request = requestBuilder.build();
		FMSRestClient requester = new FMSRestClient();

		// When FMSUtils.isOnline() is false, nothing is sent and neither completion method is
		// called.
		if (FMSUtils.isOnline()) {
			// The lambda runs on the sender's background thread, so completion callbacks arrive
			// off the calling thread.
			requester.sendRequest(request, response -> {
                if (response.isSuccessful()) {
                    try {
                        String json = FMSUtils.stringFromInputStream(response.body().byteStream());
                        JSONObject rootJson = new JSONObject(json);
                        JSONArray geonamesJsonArray = rootJson.getJSONArray("geonames");
                        FMSGeoNamesSearchResult[] result = new FMSGeoNamesSearchResult[geonamesJsonArray
                                .length()];
                        for (int j = 0; j < geonamesJsonArray.length(); j++) {

                            JSONObject geonamesJson = geonamesJsonArray
                                    .getJSONObject(j);
                            result[j] = new FMSGeoNamesSearchResult(geonamesJson);

                        }
                        completion.result(tag, result);

                    } catch (Exception e) {
                        e.printStackTrace();
                        completion.error(tag,
                                new FMSGeoNamesError(e.getMessage()));
                    }
                } else {
                    // A status outside 200–299 reports the HTTP reason phrase from
                    // response.message().
                    completion.error(tag,
                            new FMSGeoNamesError(response.message()));
                }
            });
		}
		
	

	}
}
