/*
 * Tracks an ad-free window in the "MyPrefs" SharedPreferences file as an absolute end time in
 * epoch milliseconds. setEndTimer starts a six-hour rewarded window, and setEndTimer15Min starts a
 * one-off eight-minute window the first time ShowAds runs. Both write the same end-time key, so
 * the later write wins. ShowAds compares the clock with that end time and clears the rewarded flag
 * once it has passed, and the rewarded-time getters only count a window that carries that flag.
 */
package com.melvotia.Iraqclass6pdf;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Calendar;

public class RewardManager {
    private static final String PREFS_NAME = "MyPrefs";
    private static final String END_TIME_KEY = "endTime";
    private static final String TIMER_SET_KEY = "timerSet";
    private static final String HAS_REWARDED_TIME_KEY = "hasRewardedTime";
    private static final String TAG = "RewardManager";

    // To avoid spamming logs with the same value
    private static Boolean lastLoggedShowAds = null;

    /**
     * The context is not kept; every method takes its own, and the class holds no instance state.
     */
    public RewardManager(Context context) {
    }

    public static void setEndTimer(Context context) {
        long setTime = System.currentTimeMillis();

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(setTime);
        // Adding to the hour field rolls into the next day as needed, so a reward at 22:00 ends at
        // 04:00 the following day.
        calendar.add(Calendar.HOUR_OF_DAY, 6);
        long endTime = calendar.getTimeInMillis();

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(END_TIME_KEY, endTime);
        // Marks the window as earned by a reward, which hasActiveRewardedTime requires; the
        // timer-set key is left unchanged.
        editor.putBoolean(HAS_REWARDED_TIME_KEY, true);
        editor.apply();

        Log.d(TAG, "the time is saved (from reward)");
    }

    public long GetTimeLeft(Context context){

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
         // Returns the stored end timestamp itself, not a duration, and returns 0 when no end time
         // was ever saved.
         long endTime = prefs.getLong(END_TIME_KEY, 0);
         return endTime;
    }

    public static boolean ShowAds(Context context) {
        // Runs before the read so the first-ever call stores an end time; apply updates the
        // in-memory preferences at once, so the getLong below already sees it.
        setEndTimer15Min(context);
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        long endTime = prefs.getLong(END_TIME_KEY, 0);
        long currentTime = System.currentTimeMillis();

        // If the rewarded time has expired, reset it
        if (currentTime >= endTime && prefs.getBoolean(HAS_REWARDED_TIME_KEY, false)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(HAS_REWARDED_TIME_KEY, false);
            editor.apply();
        }

        // Ads show from the exact end millisecond onward, so an end time of 1000 gives true at
        // 1000 and false at 999.
        boolean shouldShowAds = currentTime >= endTime;

        // Log only when the flag changes to prevent extreme spam
        if (lastLoggedShowAds == null || shouldShowAds != lastLoggedShowAds) {
            lastLoggedShowAds = shouldShowAds;
            Log.d(TAG, "ShowAds changed -> " + shouldShowAds);
        }

        return shouldShowAds;
    }

    // Method to check if user currently has an active ad-free period
    public static boolean hasActiveRewardedTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        boolean hasRewarded = prefs.getBoolean(HAS_REWARDED_TIME_KEY, false);
        long endTime = prefs.getLong(END_TIME_KEY, 0);
        long currentTime = System.currentTimeMillis();

        // This is false during the first-run eight-minute window, since that path never sets the
        // rewarded flag.
        return hasRewarded && currentTime < endTime;
    }

    // Get remaining time for rewarded ad-free period
    public static long getRemainingRewardedTime(Context context) {
        if (!hasActiveRewardedTime(context)) {
            return 0;
        }

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        long endTime = prefs.getLong(END_TIME_KEY, 0);
        long currentTime = System.currentTimeMillis();

        // The clock is read again after the check, so the clamp keeps the result from going
        // negative if the end time passed in between.
        return Math.max(0, endTime - currentTime);
    }

    public static void setEndTimer15Min(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // Check if timer has already been set
        boolean timerAlreadySet = prefs.getBoolean(TIMER_SET_KEY, false);

        // Nothing in this class clears the flag, so the short window is granted once per
        // preferences file and later calls only log.
        if (timerAlreadySet) {
            Log.d(TAG, "Timer has already been set. Skipping.");
            return; // Exit if timer already set
        }

        long setTime = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(setTime);
        calendar.add(Calendar.MINUTE, 8);
        long endTime = calendar.getTimeInMillis();

        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(END_TIME_KEY, endTime);
        editor.putBoolean(TIMER_SET_KEY, true); // Mark timer as set
        editor.apply();

        Log.d(TAG, "Timer set for 5 minutes from now");
    }

 }
