/* Stand-in for Firebase Remote Config, which no registry here serves. */
package com.google.firebase.remoteconfig;

/** No fetch reaches a server here, so the settings carry nothing the stand-in reads. */
public final class FirebaseRemoteConfigSettings {
    private FirebaseRemoteConfigSettings() {}

    public static final class Builder {
        /**
         * The interval is dropped here, while Firebase's settings keep it.
         */
        public Builder setMinimumFetchIntervalInSeconds(long seconds) {
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
