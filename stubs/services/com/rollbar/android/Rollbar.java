// Stand-in for the Rollbar error reporting SDK: logs reported exceptions and keeps them and the person data in memory; sends nothing.
package com.rollbar.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Rollbar {
    private static final String TAG = "Rollbar";
    private static final List<Throwable> reportedExceptions = new ArrayList<>();
    private static String personId;
    private static String personUsername;
    private static String personEmail;

    public static void reportException(Throwable throwable) {
        reportedExceptions.add(throwable);
        Log.e(TAG, "reportException", throwable);
    }

    public static void setPersonData(String id, String username, String email) {
        personId = id;
        personUsername = username;
        personEmail = email;
    }

    /** The live list, in the order reported. */
    public static List<Throwable> getReportedExceptions() {
        return reportedExceptions;
    }

    public static String getPersonId() {
        return personId;
    }

    public static String getPersonUsername() {
        return personUsername;
    }

    public static String getPersonEmail() {
        return personEmail;
    }
}
