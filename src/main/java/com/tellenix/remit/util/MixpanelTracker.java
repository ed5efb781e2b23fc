/*
 * Sends analytics to Mixpanel: it identifies the user from the single row of the local "users"
 * table, fills the people profile, registers super properties and records events. Both `track`
 * overloads turn their input into an `org.json.JSONObject` and pass it to `trackCount`.
 * `trackCount` sends the event and also stamps per-event `_date` and `_count` fields on the
 * profile. `updateProfile` sets the identity before it writes any profile field.
 */
package com.tellenix.remit.util;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.tellenix.purejava.JsonUtil;
import com.tellenix.util.Assertions;
import com.tellenix.util.WaveApp;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class MixpanelTracker
{
    /**
     * Skips null fields when serializing, so null bean properties never reach the event's
     * properties.
     */
    private final static ObjectMapper MIXPANEL_OBJECT_MAPPER = new ObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL);

    private MixpanelAPI mixpanel = null;
    private WaveApp app = null;


    public MixpanelTracker(WaveApp app, String mixpanelApiKey)
    {
        mixpanel = MixpanelAPI.getInstance(app, mixpanelApiKey);
        this.app = app;
    }

    // these values should be automatically included in all events
    public enum SuperProperty
    {
        RECIPIENT_COUNTRY("recipient_country"),
        SEND_COUNTRY("send_iso2");

        private final String key;

        SuperProperty(String key)
        {
            this.key = key;
        }
    }

    public boolean updateProfile()
    {
        // Reads the one stored user record; `updateProfile` does nothing but return false when it
        // has no usable `u_id`.
        JSONObject user = app.getDB().tableWithName("users").one();

        // With -1 as the fallback, a missing `u_id` fails the `>= 0` check below.
        long u_id = JsonUtil.getLong(user, "u_id", -1L);
        if (u_id >= 0)
        {
            // For example, `u_id` 42 gives the identity "U42".
            setIdentity("U" + u_id);

            setProfileString("$name", user.get("name"));
            setProfileString("u_id", user.get("u_id"));
            setProfileString("mobile", user.get("mobile"));
            setProfileString("$email", user.get("email"));

            // The country goes to both the profile and the super properties, so it is attached to
            // later events too.
            String country = JsonUtil.getString(user, "default_country_code", null);
            if (country != null)
            {
                setProfileString("recipient_country", country);
                setSuperProperty(SuperProperty.RECIPIENT_COUNTRY, country);
            }

            Object name = user.get("name");
            if (name != null)
            {
                // The limit of 2 splits only at the first space: "mary ann SMITH" gives first
                // "mary" and last "ann SMITH", which `capitalize` turns into "Mary" and "Ann
                // smith"; a one-word name gives an empty last name.
                String[] split = name.toString().split(" ", 2);
                String first = split[0];
                String last = split.length > 1 ? split[1] : "";
                setProfileString("$first_name", capitalize(first));
                setProfileString("$last_name", capitalize(last));
            }

            return true;
        }

        return false;
    }

    public void setIdentity(String identity)
    {
        // Identifies both the event stream and the people profile, so events and profile updates
        // share one ID.
        mixpanel.identify(identity);
        mixpanel.getPeople().identify(identity);
    }

    private void setProfileString(String key, Object value)
    {
        if (key != null)
        {
            // Non-null values are sent as their `toString()` form; a null value is passed through
            // as null.
            mixpanel.getPeople().set(key, value == null ?
                    null : value.toString());

            Log.i("UserEvents", "people.set " + key + ": " +
                    JSONValue.toJSONString(value));
        }
    }

    public void setSuperProperty(SuperProperty key, String value)
    {
        // `makeMap` drops a null value, so a null here registers an empty map and changes nothing.
        mixpanel.registerSuperPropertiesMap(makeMap(key.key, value));
    }

    public void startTimer(String eventName)
    {
        // Mixpanel times from this call until the next `track` with the same event name.
        mixpanel.timeEvent(eventName);
        Log.i("UserEvents", "Start Timer: " + eventName);
    }

    /**
     * The event object is serialized by Jackson and re-parsed as an `org.json` object; if either
     * step throws, the error goes to `Assertions.unhandledIgnore` and no event is sent.
     */
    public void track(String eventName, Object event)
    {
        try
        {
            trackCount(1,
                    eventName,
                    new org.json.JSONObject(MIXPANEL_OBJECT_MAPPER.writeValueAsString(event)));
        }
        catch (JsonProcessingException e)
        {
            Assertions.unhandledIgnore(e, "Shouldn't be getting JSON exceptions when reporting to mixpanel.");
        }
        catch (JSONException e)
        {
            Assertions.unhandledIgnore(e, "Shouldn't be getting JSON exceptions when reporting to mixpanel.");
        }
    }

    /**
     * Takes alternating key/value pairs. A call with exactly one extra argument binds to the
     * `Object` overload above rather than this varargs one.
     */
    public void track(String eventName, Object... properties)
    {
        trackCount(1, eventName, new org.json.JSONObject(makeMap(properties)));
    }


    /**
     * Both callers pass a count of 1. For example, event "send" sets `send_date` to now and adds 1
     * to `send_count`.
     */
    private void trackCount(int count, String eventName, org.json.JSONObject properties)
    {
        mixpanel.track(eventName, properties);
        Log.i("UserEvents", eventName + " " + properties.toString());
        mixpanel.getPeople().set(eventName + "_date", new Date());
        mixpanel.getPeople().increment(eventName + "_count", count);
    }

    public void trackCharge(double amount)
    {
        mixpanel.getPeople().trackCharge(amount, null);
    }

    // builds a map from alternating keys and values, skipping non-string keys and null entries
    private Map<String, Object> makeMap(Object... keysAndValues)
    {
        Map<String, Object> properties = new HashMap<>();

        // A trailing key without a value is dropped: ("a", 1, "b") yields {a=1}.
        for (int i = 0; i < keysAndValues.length; i += 2)
        {
            if (i + 1 < keysAndValues.length)
            {
                Object key = keysAndValues[i + 0];
                Object value = keysAndValues[i + 1];
                if (key instanceof String && key != null && value != null)
                {
                    properties.put((String) key, value);
                }
            }
        }

        return properties;
    }

    private String capitalize(String str)
    {
        // The empty check avoids `substring(0, 1)` throwing on "". For example, "jOHN" becomes
        // "John".
        return str.isEmpty() ? "" :
                str.substring(0, 1).toUpperCase() + str.substring(1).toLowerCase();
    }
}
