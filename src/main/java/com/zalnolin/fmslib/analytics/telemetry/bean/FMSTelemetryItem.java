/*
 * Mutable holder for an event name; the constructor sets it and setName replaces it.
 */
package com.zalnolin.fmslib.analytics.telemetry.bean;

/**
 * One telemetry event name, stored once in its own table.
 */
public class FMSTelemetryItem {
    private String name;


    public FMSTelemetryItem(String name){
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
