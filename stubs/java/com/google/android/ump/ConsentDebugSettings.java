// Stand-in for Google's User Messaging Platform (not served here): only the members this app calls; a consent update succeeds and allows ads.
package com.google.android.ump;

import android.content.Context;

/** Debug settings act only on the listed test devices, and none runs here, so they are not kept. */
public class ConsentDebugSettings {
    public static class Builder {
        public Builder(Context context) {
        }

        public Builder setDebugGeography(int debugGeography) {
            return this;
        }

        public Builder addTestDeviceHashedId(String hashedId) {
            return this;
        }

        public ConsentDebugSettings build() {
            return new ConsentDebugSettings();
        }
    }
}
