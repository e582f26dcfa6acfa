/*
 * Funnels every addEntry overload into one pipeline. Each overload builds a details map and an
 * FMSSimpleAnalyticsEvent, then addEntry(FMSAnalyticsEvent) passes the event through every
 * registered customizer and hands the result to every registered consumer. Both live in sets on a
 * lazily created singleton, so with no consumer registered an event goes nowhere.
 */
package com.zalnolin.fmslib.analytics;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Generates analytics events and sends them to an {@link FMSAnalyticsConsumer}.
 *
 * @see FMSAnalyticsEvent
 * @see FMSAnalyticsConsumer
 */
public class FMSAnalyticsManager {

    public static final String FMSApplicationDidBecomeActiveNotification = "FMSApplicationDidBecomeActiveNotification";
    public static final String FMSApplicationWillResignActiveNotification = "FMSApplicationWillResignActiveNotification";
    public static final String FMSApplicationDidEnterBackgroundNotification = "FMSApplicationDidEnterBackgroundNotification";
    public static final String FMSApplicationWillEnterForegroundNotification = "FMSApplicationWillEnterForegroundNotification";
    public static final String FMSApplicationWillTerminateNotification = "FMSApplicationWillTerminateNotification";
    public static final String FMSApplicationDidReceiveMemoryWarningNotification = "FMSApplicationDidReceiveMemoryWarningNotification";

    public static final String ComponentActiveNotification = "component launched";
    public static final String ComponentStopNotification = "component exited";

    private static FMSAnalyticsManager instance;
    private final Set<FMSAnalyticsConsumer> consumers = new HashSet<> ();
    private final Set<FMSAnalyticsEventCustomizer> customizers = new HashSet<> ();

    private FMSAnalyticsManager() {

    }

    /**
     * The static addEntry methods also fetch the instance here, so they see the registrations made
     * on it.
     */
    public static FMSAnalyticsManager getInstance() {
        if (instance == null) {
            instance = new FMSAnalyticsManager();
        }
        return instance;
    }

    public static void addEntry(String name) {
        // This overload sends an empty map, while addEntry(name, component) sends null details, so
        // consumers may get either form.
        addEntry(name, new LinkedHashMap<>());
    }

    public static void addEntry(String name, String detailName, String detailValue) {
        addEntry(name, null, detailName, detailValue);
    }

    public static void addEntry(String name, JSONObject details) {
        Map<String, String> detailsMap = new LinkedHashMap<>();
        JSONArray names = details.names();
        if (names != null) {
            // Values become strings through toString, so a nested object or array arrives as its
            // JSON text. A key whose lookup throws JSONException is logged and left out, and the
            // other keys still go through.
            for (int ii = 0; ii < details.length(); ii++) {
                try {
                    String s = names.getString(ii);
                    detailsMap.put(s, details.get(s).toString());
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            }
        }
        addEntry(name, null, detailsMap);
    }

    public static void addEntry(String name, Map<String, String> details) {
        addEntry(name, null, details);
    }

    public static void addEntry(String name, String component) {
        // The cast selects the Map overload; a bare null would fit both this one and the
        // three-String overload and fail to compile.
        addEntry(name, component, (Map<String, String>)null);
    }

    public static void addEntry(String name, String component, String detailName, String detailValue) {
        Map<String, String> details = null;
        // The detail is kept only when both name and value are non-null, so addEntry("x", null,
        // "k", null) produces an event with null details.
        if (detailName != null && detailValue != null) {
            details = new LinkedHashMap<>();
            details.put(detailName, detailValue);
        }
        addEntry(name, component, details);
    }

    public static void addEntry(String name, String component, Map<String, String> details) {
        addEntry(new FMSSimpleAnalyticsEvent(name, component, details));
    }

    public static void addEntry(FMSAnalyticsEvent event) {
        FMSAnalyticsManager m = FMSAnalyticsManager.getInstance();
        // Customizers run in HashSet order, which is unspecified, and each one receives the event
        // returned by the previous one.
        for (FMSAnalyticsEventCustomizer mach : m.customizers) {
            event = mach.customize(event);
        }
        for (FMSAnalyticsConsumer machine : m.consumers) {
            machine.add(event);
        }
    }

    public void register(FMSAnalyticsConsumer consumer) {
        this.consumers.add(consumer);
    }

    public void register(FMSAnalyticsEventCustomizer customizer) {
        this.customizers.add(customizer);
    }

}
