// Stand-in for the Facebook SDK's app events logger: keeps what it is told in memory and logs it; sends nothing.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * All loggers share one static record (the app keeps its logger in a static field), read by the
 * static getters. The lists returned are the live ones.
 */
public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";
    private static final List<String> loggedEvents = new ArrayList<>();
    private static final List<Bundle> loggedParameters = new ArrayList<>();
    private static int flushCount;
    private static String userId;
    private static Bundle userProperties;

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
        logEvent(eventName, null);
    }

    public void logEvent(String eventName, Bundle parameters) {
        loggedEvents.add(eventName);
        loggedParameters.add(parameters);
        Log.i(TAG, "logEvent " + eventName + " " + parameters);
    }

    public void flush() {
        flushCount++;
    }

    public static void setUserID(String userID) {
        userId = userID;
    }

    public static void updateUserProperties(Bundle properties, Object callback) {
        userProperties = properties;
    }

    public static void clearUserID() {
        userId = null;
    }

    /** Event names in the order logged. */
    public static List<String> getLoggedEvents() {
        return loggedEvents;
    }

    /** The parameters of each logged event (null when none), in the order of getLoggedEvents(). */
    public static List<Bundle> getLoggedParameters() {
        return loggedParameters;
    }

    public static int getFlushCount() {
        return flushCount;
    }

    public static String getUserID() {
        return userId;
    }

    public static Bundle getUserProperties() {
        return userProperties;
    }
}
