package com.tellenix.remit;

import android.content.Context;
import android.content.Intent;

import com.tellenix.db.DB;
import com.tellenix.db.DBStructure;
import com.tellenix.remit.activities.SplashActivity;
import com.tellenix.remit.util.FacebookLogger;

/**
 * The remit app's tables, and the logout that follows a 401.
 */
public class RemitDBStructure extends DBStructure {

    public static final int DB_VERSION = 1;
    public static final String CLIENT_VERSION = "android-remit/1";

    private static final String[][] TABLES = {
        {"users", "u_id"},
        {"srvdata", "sd_id"},
        {"txdata", "ufid"},
        {"transactions", "tx_id"},
        {"recipients", "r_id"},
        {"paymentmethods", "p_id"},
        {"promotions", "promo_id"},
    };

    public RemitDBStructure(Context context) {
        super(context, DB_VERSION);
    }

    @Override
    public String getClientVersion() {
        return CLIENT_VERSION;
    }

    // Every version so far has the same tables.
    @Override
    public String[][] tablesAndKeysForVersion(int version) {
        return TABLES;
    }

    /**
     * Drops the session and every cached row, then restarts at the splash screen in a new task.
     */
    @Override
    public void onForceLogOut(Context context, DB db) {
        db.clearSessionID();
        db.invalidateAll();
        FacebookLogger.FACEBOOK_LOGGER.clearUserId();
        Intent intent = new Intent(context, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}
