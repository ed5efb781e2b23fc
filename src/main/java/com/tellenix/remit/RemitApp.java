package com.tellenix.remit;

import com.mychime.waveremit.app.R;
import com.rollbar.android.Rollbar;
import com.tellenix.db.DBStructure;
import com.tellenix.purejava.JsonUtil;
import com.tellenix.remit.util.FacebookLogger;
import com.tellenix.remit.util.MixpanelTracker;
import com.tellenix.util.WaveApp;

import org.json.simple.JSONObject;

/**
 * The application class of the remit app.
 */
public class RemitApp extends WaveApp {

    @Override
    public void onCreate() {
        super.onCreate();
        FacebookLogger.init(this);
    }

    @Override
    public DBStructure createDBStructure() {
        return new RemitDBStructure(this);
    }

    @Override
    protected MixpanelTracker createMixpanelTracker() {
        return new MixpanelTracker(this, getString(R.string.mixpanel_token));
    }

    @Override
    public int getBuildFlavor() {
        return getFlavorEnumFromFlavorString(getString(R.string.build_flavor));
    }

    /**
     * Reads the users row; before the row is synced every field is null.
     */
    @Override
    public void setRollbarPersonData() {
        JSONObject user = getDB().tableWithName("users").one();
        Rollbar.setPersonData(JsonUtil.getString(user, "u_id", null),
                JsonUtil.getString(user, "name", null),
                JsonUtil.getString(user, "email", null));
    }

    /**
     * The system property "host_uri", when set, points the app at another backend than the
     * flavor's own.
     */
    @Override
    public String getHostURI() {
        String hostURI = System.getProperty("host_uri");
        return hostURI != null ? hostURI : super.getHostURI();
    }
}
