/*
 * Immutable carrier of the text of a GeoNames failure.
 */
package com.zalnolin.fmslib.net;

public class FMSGeoNamesError {
	public final String message;

	public FMSGeoNamesError(String message) {
		this.message = message;
	}
}
