// Stand-in for the Google Maps Android SDK (needs Play services, not here): only the members this app calls; keeps state, draws nothing.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
