/*
 * Parses one search result object into final fields.
 */
package com.zalnolin.fmslib.net;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One element of the "geonames" array of a GeoNames search.
 */
public class FMSGeoNamesSearchResult {
	public final String name;
	public final String countryCode;
	public final double latitude;
	public final double longitude;

	public FMSGeoNamesSearchResult(JSONObject json) throws JSONException {
		// name, lat and lng must be present, or the constructor throws JSONException; only
		// countryCode may be missing.
		name = json.getString("name");
		countryCode = json.optString("countryCode");
		latitude = json.getDouble("lat");
		longitude = json.getDouble("lng");
	}
}
