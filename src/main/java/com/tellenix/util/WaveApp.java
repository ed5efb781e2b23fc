/*
 * Abstract base Application that subclasses complete with a DB structure, a build flavor and a
 * tracker factory. getDB assembles a DB from the host URI, the subclass's structure and the
 * tracker. The host URI comes from getConfig, which switches on the flavor code. get recovers this
 * object from any Context by casting its application context, so it throws ClassCastException when
 * the app's Application is not a WaveApp.
 */
package com.tellenix.util;

import android.app.Application;
import android.content.Context;

import com.tellenix.db.DB;
import com.tellenix.db.DBStructure;
import com.tellenix.remit.util.MixpanelTracker;

/**
 * Application that hosts app-wide singletons such as the DB and the tracker.
 */
public abstract class WaveApp extends Application {

    protected DB db = null;
    protected Context overrideContext = null;
    protected MixpanelTracker mixpanelTracker;

    public abstract DBStructure createDBStructure();
    public abstract void setRollbarPersonData();
    public abstract int getBuildFlavor();
    protected abstract MixpanelTracker createMixpanelTracker();

    /**
     * Created on the first call and reused afterwards.
     */
    public MixpanelTracker getTracker() {
        if (mixpanelTracker == null) {
            mixpanelTracker = createMixpanelTracker();
        }
        return mixpanelTracker;
    }

    /**
     * Returns db when it has been set; otherwise constructs a new DB on this call.
     */
    public DB getDB() {
        if (db != null) return db;

        return new DB(this, getHostURI(), createDBStructure(), getTracker());
    }

	// Returns the override context if one is set, otherwise the application context
	public Context getAppContextForSystemServices() {
		return overrideContext != null ? overrideContext : getApplicationContext();
	}

    /**
     * Compares case-insensitively, e.g. "Staging" gives 2. An unrecognized string gives 0, for
     * which getConfig returns null, and a null argument throws NullPointerException.
     */
    public int getFlavorEnumFromFlavorString(String aBuildFlavor) {
        if ("local".equals(aBuildFlavor.toLowerCase())) {
            return 1;
        } else if ("staging".equals(aBuildFlavor.toLowerCase())) {
            return 2;
        } else if ("production".equals(aBuildFlavor.toLowerCase())){
            return 3;
        } else {
            return 0;
        }
    }

    // configItem 1 is the host URI; flavors: 1 local, 2 staging, 3 production
    public String getConfig(int configItem) {
        if (configItem == 1) {
            switch(getBuildFlavor()) {
                case 1:
                    return "http://10.0.2.2:5000/";
                case 2:
                    return "https://dev.remitapp.example/";
                case 3:
                    return "https://app.remitapp.example/";
                default:
                    break;
            }
        }
        return null;
    }

    public String getHostURI() {
        return getConfig(1);
    }

	public static WaveApp get(Context context) {
		return (WaveApp) (context.getApplicationContext());
	}
}
