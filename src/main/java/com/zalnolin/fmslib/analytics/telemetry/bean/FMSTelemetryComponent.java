/*
 * Mutable holder for a component name; the constructor sets it and setName replaces it.
 */
package com.zalnolin.fmslib.analytics.telemetry.bean;

/**
 * One telemetry component name, stored once in its own table.
 */
public class FMSTelemetryComponent {
    private String name;


    public FMSTelemetryComponent(String name){
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
