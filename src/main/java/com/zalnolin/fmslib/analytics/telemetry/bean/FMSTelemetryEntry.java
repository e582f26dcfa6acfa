/*
 * Describes one telemetry record with identifier, date, item, an optional component and an
 * optional list of FMSTelemetryDetail pairs. dictionaryForJSON turns it into a flat JSON object in
 * which the details become one nested object.
 */
package com.zalnolin.fmslib.analytics.telemetry.bean;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FMSTelemetryEntry {
    private String identifier;
    private String date;
    private String item;
    private String component;
    /**
     * The constructor does not set this list, so it stays null until setDetails is called;
     * dictionaryForJSON treats null and empty alike.
     */
    private List<FMSTelemetryDetail> details;

    public FMSTelemetryEntry(String identifier, String date, String item, String component){
        this.identifier = identifier;
        this.date = date;
        this.item = item;
        this.component = component;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getItem() {
        return item;
    }

    public void setItem(String item) {
        this.item = item;
    }

    public String getComponent() {
        return component;
    }

    public void setComponent(String component) {
        this.component = component;
    }

    public List<FMSTelemetryDetail> getDetails() {
        return details;
    }

    public void setDetails(List<FMSTelemetryDetail> details) {
        this.details = details;
    }

    public JSONObject dictionaryForJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("identifier", identifier);
        json.put("date", date);
        json.put("item", item);
        // A null or empty component is left out of the JSON instead of being written as an empty
        // string.
        if(component!=null && component.length()>0){
            json.put("component", component);
        }

        if(details!=null && details.size()>0){
            // Details merge into one object keyed by each detail's key, so duplicate keys
            // collapse: ("a","1") then ("a","2") gives {"a":"2"}. The loop variable item shadows
            // the field, but the field has already been written above.
            JSONObject jsonDetail = new JSONObject();
            for(FMSTelemetryDetail item :details)
                jsonDetail.put(item.getKey(),item.getValue());

            json.put("details", jsonDetail);
        }
        return json;
    }
}
