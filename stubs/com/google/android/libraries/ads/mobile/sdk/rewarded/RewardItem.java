/* Stand-in for the Google Mobile Ads next-gen SDK, which no registry here serves. Not the real SDK: it only lets the app run. */
package com.google.android.libraries.ads.mobile.sdk.rewarded;

/** The reward a rewarded ad grants; the app only hears that it was earned. */
public final class RewardItem {
}
