package com.google.android.gms.ads;

/**
 * Stand-in for the Google ad SDK's AdRequest, which no registry here serves. Ads are not
 * rebuilt: a request carries nothing and only lets the app's ad calls run.
 */
public class AdRequest {
    public static final String DEVICE_ID_EMULATOR = "emulator";

    public static class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
