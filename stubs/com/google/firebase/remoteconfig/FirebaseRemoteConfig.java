/*
 * Stand-in for Firebase Remote Config, which no registry here serves. It does the local work: the
 * defaults come from the app's XML resource (a <defaultsMap> of <entry><key/><value/></entry>),
 * and with no server here a fetch brings nothing new, so the defaults are what is read.
 */
package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.content.res.XmlResourceParser;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public final class FirebaseRemoteConfig {
    private static final String TAG = "FirebaseRemoteConfig";
    private static FirebaseRemoteConfig instance;

    private final Map<String, String> defaults = new HashMap<>();

    private FirebaseRemoteConfig() {}

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) instance = new FirebaseRemoteConfig();
        return instance;
    }

    /** No fetch reaches a server here, so the fetch interval governs nothing. */
    public void setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
    }

    /** Replaces the defaults with those of the given XML resource of the running app. */
    public synchronized void setDefaultsAsync(int resourceId) {
        Map<String, String> parsed = new HashMap<>();
        // The resource is parsed on the calling thread before this returns and nothing is
        // returned, whereas the real setDefaultsAsync works in the background and returns a Task.
        try (XmlResourceParser parser = ActivityThread.currentApplication().getResources().getXml(resourceId)) {
            String key = null;
            String tag = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.END_TAG) {
                    tag = null;
                } else if (event == XmlPullParser.TEXT && tag != null) {
                    if (tag.equals("key")) key = parser.getText().trim();
                    else if (tag.equals("value") && key != null) parsed.put(key, parser.getText().trim());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not read the defaults", e);
            return;
        }
        defaults.clear();
        defaults.putAll(parsed);
    }

    /** Replaces the defaults with the given values. */
    public synchronized void setDefaultsAsync(Map<String, Object> values) {
        defaults.clear();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            defaults.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
    }

    /** No server is reachable here: nothing new is fetched and the defaults stay active. */
    public void fetchAndActivate() {
        // Nothing is returned, where the real method returns a Task that callers attach listeners
        // to.
        Log.d(TAG, "No Remote Config server here; the defaults stay active");
    }

    /** The value of the key as a number, or 0 when the key is missing or not a number. */
    public synchronized long getLong(String key) {
        String value = defaults.get(key);
        if (value == null) return 0L;
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
