/* Stand-in for the Google Mobile Ads next-gen SDK, which no registry here serves. Not the real SDK: it only lets the app run. */
package com.google.android.libraries.ads.mobile.sdk.initialization;

public final class InitializationConfig {
    private InitializationConfig() {}

    public static final class Builder {
        /**
         * The application id is ignored here, though the real config carries it.
         */
        public Builder(String applicationId) {}

        public InitializationConfig build() {
            return new InitializationConfig();
        }
    }
}
