// Stand-in for the Google Maps Android SDK (needs Play services, not here): only the members this app calls; keeps state, draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }

    /** Centre of the bounds, at the zoom where they fill width x height less the padding (256-pixel Mercator tiles). */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        LatLng sw = bounds.southwest;
        LatLng ne = bounds.northeast;
        double x = (width - 2 * padding) / 256.0 * 360 / (ne.longitude - sw.longitude);
        double y = (height - 2 * padding) / 256.0 * 2 * Math.PI / (mercator(ne.latitude) - mercator(sw.latitude));
        float zoom = (float) Math.min(21, Math.log(Math.min(x, y)) / Math.log(2));
        return new CameraUpdate(new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2), zoom);
    }

    private static double mercator(double latitude) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
    }
}
