// Stand-in for the Google Maps Android SDK (needs Play services, not here): only the members this app calls; keeps state, draws nothing.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean zoomControlsEnabled;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }
}
