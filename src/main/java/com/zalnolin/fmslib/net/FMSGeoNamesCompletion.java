/*
 * The tag lets one completion object tell apart the several searches it was given to.
 */
package com.zalnolin.fmslib.net;

/**
 * Receives the outcome of FMSGeoNamesClient.search, with the tag the search was given.
 */
public interface FMSGeoNamesCompletion {
	void result(Object tag, FMSGeoNamesSearchResult[] results);

	void error(Object tag, FMSGeoNamesError error);
}
