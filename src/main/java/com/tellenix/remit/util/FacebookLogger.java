/*
 * Wraps one AppEventsLogger in a static instance that init creates on its first call and reuses
 * afterwards, so FACEBOOK_LOGGER stays null until init has run. Each log method sends a fixed
 * event name, some with an uppercased country code parameter. setUserId and clearUserId act on
 * AppEventsLogger's static user identity rather than on this instance.
 */
package com.tellenix.remit.util;

import android.content.Context;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;
import com.facebook.internal.FacebookInitProvider;

public class FacebookLogger {
    private final AppEventsLogger logger;

    private static final FacebookInitProvider DONT_CRASH_INCREMENTAL_BUILDS = null;

    public static FacebookLogger FACEBOOK_LOGGER;

    /**
     * Repeated calls keep the first instance, so contexts passed later are ignored.
     */
    public static void init(Context context) {
        if (FACEBOOK_LOGGER == null) {
            FACEBOOK_LOGGER = new FacebookLogger(context);
        }
    }

    private FacebookLogger(Context context) {
        logger = AppEventsLogger.newLogger(context);
    }

    public void logCompletedRegistrationEvent() {
        logger.logEvent("fb_mobile_complete_registration");
    }

    public void logStartedTxFlowEvent(String receiveCountryIso2) {
        Bundle params = new Bundle();
        // Uppercasing makes "ng" and "NG" report the same value; a null code throws here.
        params.putString("receiveCountryIso2", receiveCountryIso2.toUpperCase());
        logger.logEvent("Started Tx Flow", params);
    }

    public void logSavedDebitCardInformationEvent() {
        logger.logEvent("fb_mobile_add_payment_info");
    }

    public void logSavedIDInformationEvent() {
        logger.logEvent("Saved ID Information");
    }

    public void logSentTransactionEvent(String receiveCountryIso2) {
        Bundle params = new Bundle();
        params.putString("receiveCountryIso2", receiveCountryIso2.toUpperCase());
        logger.logEvent("fb_mobile_purchase", params);
        // Flushes at once so the purchase event is sent without waiting for the logger's own
        // batching.
        logger.flush();
    }

    public void setUserId(long userId, String sendCountryIso2) {
        AppEventsLogger.setUserID(Long.toString(userId));

        Bundle params = new Bundle();
        params.putString("sendCountryIso2", sendCountryIso2.toUpperCase());
        AppEventsLogger.updateUserProperties(params, null);
    }

    public void clearUserId() {
        AppEventsLogger.clearUserID();
    }
}
