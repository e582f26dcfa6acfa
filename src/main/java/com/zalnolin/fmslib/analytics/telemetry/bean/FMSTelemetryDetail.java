/*
 * Holds one key/value string pair that is tied to a telemetry entry through entryIdentifier, along
 * with a numeric _id. getJSONObjest wraps only the pair as a single-member JSON object and leaves
 * the id and entry identifier out.
 */
package com.zalnolin.fmslib.analytics.telemetry.bean;

import org.json.JSONException;
import org.json.JSONObject;

public class FMSTelemetryDetail {
    private Long _id;
    private String entryIdentifier;
    private String key;
    private String value;


    public FMSTelemetryDetail(Long id, String entryIdentifier, String key, String value){
        this._id = id;
        this.entryIdentifier = entryIdentifier;
        this.key = key;
        this.value = value;
    }

    public Long get_id() {
        return _id;
    }

    public void set_id(Long _id) {
        this._id = _id;
    }

    public String getEntryIdentifier() {
        return entryIdentifier;
    }

    public void setEntryIdentifier(String entryIdentifier) {
        this.entryIdentifier = entryIdentifier;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Returns a new object such as {"speed":"12"} for key "speed" and value "12". With org.json a
     * null value removes the mapping, so the result is then empty.
     */
    public JSONObject getJSONObjest() throws JSONException {
        JSONObject details = new JSONObject();
        details.put(getKey(),getValue());
        return details;
    }
}
