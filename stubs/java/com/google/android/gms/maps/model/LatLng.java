// Stand-in for the Google Maps Android SDK (needs Play services, not here): only the members this app calls; keeps state, draws nothing.
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        // As the real class: latitude is clamped to [-90, 90], longitude wrapped into [-180, 180).
        this.latitude = Math.max(-90, Math.min(90, latitude));
        this.longitude = longitude >= -180 && longitude < 180 ? longitude : ((longitude - 180) % 360 + 360) % 360 - 180;
    }
}
