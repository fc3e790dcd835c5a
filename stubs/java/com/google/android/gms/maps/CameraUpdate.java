// Stand-in for the Google Maps Android SDK (needs Play services, not here): only the members this app calls; keeps state, draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    final float zoom; // NaN: keep the current zoom

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
