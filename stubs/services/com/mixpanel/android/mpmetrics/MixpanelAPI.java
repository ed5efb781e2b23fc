// Stand-in for the Mixpanel analytics SDK: keeps what it is told in memory and logs it; sends nothing.
package com.mixpanel.android.mpmetrics;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One instance per token, kept for the life of the process, so a test reaches the app's instance
 * with getInstance(context, token). The collections returned by the getters are the live ones.
 */
public class MixpanelAPI {
    private static final String TAG = "MixpanelAPI";
    private static final Map<String, MixpanelAPI> instances = new HashMap<>();

    private String distinctId;
    private final Map<String, Object> superProperties = new HashMap<>();
    private final List<String> trackedEvents = new ArrayList<>();
    private final List<JSONObject> trackedProperties = new ArrayList<>();
    private final List<String> timedEvents = new ArrayList<>();
    private final People people = new People();

    public static synchronized MixpanelAPI getInstance(Context context, String token) {
        MixpanelAPI instance = instances.get(token);
        if (instance == null) {
            instance = new MixpanelAPI();
            instances.put(token, instance);
        }
        return instance;
    }

    public void identify(String distinctId) {
        this.distinctId = distinctId;
    }

    public People getPeople() {
        return people;
    }

    public void registerSuperPropertiesMap(Map<String, Object> properties) {
        superProperties.putAll(properties);
    }

    public void timeEvent(String eventName) {
        timedEvents.add(eventName);
    }

    public void track(String eventName, JSONObject properties) {
        trackedEvents.add(eventName);
        trackedProperties.add(properties);
        Log.i(TAG, "track " + eventName + " " + properties);
    }

    public String getDistinctId() {
        return distinctId;
    }

    public Map<String, Object> getSuperProperties() {
        return superProperties;
    }

    /** Event names in the order tracked. */
    public List<String> getTrackedEvents() {
        return trackedEvents;
    }

    /** The properties of each tracked event, in the same order as getTrackedEvents(). */
    public List<JSONObject> getTrackedProperties() {
        return trackedProperties;
    }

    public List<String> getTimedEvents() {
        return timedEvents;
    }

    public static class People {
        private String distinctId;
        private final Map<String, Object> properties = new HashMap<>();
        private final List<Double> charges = new ArrayList<>();

        public void identify(String distinctId) {
            this.distinctId = distinctId;
        }

        public void set(String property, Object value) {
            properties.put(property, value);
        }

        public void increment(String property, double value) {
            Object old = properties.get(property);
            properties.put(property, (old instanceof Number ? ((Number) old).doubleValue() : 0) + value);
        }

        public void trackCharge(double amount, JSONObject properties) {
            charges.add(amount);
        }

        public String getDistinctId() {
            return distinctId;
        }

        /** Set properties as given; incremented ones as Double totals. */
        public Map<String, Object> getProperties() {
            return properties;
        }

        public List<Double> getCharges() {
            return charges;
        }
    }
}
