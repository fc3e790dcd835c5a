// Stand-in for the Google Maps Android SDK (needs Play services, not here): only the members this app calls; keeps state, draws nothing.
package com.google.android.gms.maps.model;

public final class Marker {
    private final MarkerOptions options;

    // Stand-in plumbing: the real class is made only by GoogleMap.addMarker.
    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public LatLng getPosition() {
        return options.position;
    }

    /** Read by the tests only (the app does not call it). */
    public float getZIndex() {
        return options.zIndex;
    }

    public String getSnippet() {
        return options.snippet;
    }
}
