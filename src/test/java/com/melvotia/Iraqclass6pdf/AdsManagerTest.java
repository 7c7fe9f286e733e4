/*
 * Checks that AdsManager reads its native-ad and interstitial settings from Firebase Remote
 * Config, starting from the app's XML defaults and falling back when a value is out of range.
 * Values are swapped by installing new defaults, and the @After step restores the XML so they
 * never leak into later tests.
 */
package com.melvotia.Iraqclass6pdf;

import static com.melvotia.Iraqclass6pdf.TestSupport.openBook;
import static com.melvotia.Iraqclass6pdf.TestSupport.pastGrace;
import static com.melvotia.Iraqclass6pdf.TestSupport.prefs;
import static com.melvotia.Iraqclass6pdf.TestSupport.settle;
import static org.junit.Assert.assertEquals;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AdsManagerTest {

    @Before
    public void freshProcess() throws ReflectiveOperationException {
        TestSupport.freshProcess();
    }

    @After
    public void restoreTheAppDefaults() {
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults);
    }

    /**
     * The three keys are set together, so every call replaces all of them at once.
     */
    private static void remoteValues(long interval, long firstPage, long interstitialSeconds) {
        Map<String, Object> values = new HashMap<>();
        values.put("native_ad_interval", interval);
        values.put("native_ad_first_page", firstPage);
        values.put("interstitial_min_interval_sec", interstitialSeconds);
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(values);
    }

    @Test
    public void remoteValuesComeFromTheDefaultsXmlAndOutOfRangeOnesFallBack() {
        // Building and destroying one AdsManager is enough for the XML defaults to be in place:
        // the reads right after see 6 and 90.
        new AdsManager(RuntimeEnvironment.getApplication()).destroy();
        assertEquals(6, FirebaseRemoteConfig.getInstance().getLong("native_ad_interval"));
        assertEquals(90, FirebaseRemoteConfig.getInstance().getLong("interstitial_min_interval_sec"));
        assertEquals(6, AdsManager.getNativeAdInterval());
        assertEquals(5, AdsManager.getNativeAdFirstPage());

        remoteValues(4, 8, 0);
        assertEquals(4, AdsManager.getNativeAdInterval());
        assertEquals(8, AdsManager.getNativeAdFirstPage());
        // Interval 4 and first page 8 are accepted. An interval of 2 or 31 and a first page of 1
        // or 31 are rejected and give the fallbacks 6 and 5.
        remoteValues(2, 1, -1);
        assertEquals(6, AdsManager.getNativeAdInterval());
        assertEquals(5, AdsManager.getNativeAdFirstPage());
        remoteValues(31, 31, 3601);
        assertEquals(6, AdsManager.getNativeAdInterval());
        assertEquals(5, AdsManager.getNativeAdFirstPage());

        // An interstitial interval past an hour falls back to 90 s: 100 s after the last one,
        // opening a book shows the next.
        pastGrace();
        // The saved time is moved 100 s back rather than waited out, and the poll ends only once
        // opening the book writes a newer one.
        long before = System.currentTimeMillis() - 100_000;
        prefs().edit().putLong("last_interstitial_shown", before).apply();
        openBook("الرياضيات");
        settle(() -> prefs().getLong("last_interstitial_shown", 0) > before);
    }
}
