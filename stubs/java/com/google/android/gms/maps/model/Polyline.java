// Stand-in for the Google Maps Android SDK (needs Play services, not here): only the members this app calls; keeps state, draws nothing.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {
    private final List<Polyline> map;
    private final List<LatLng> points;
    private int color;
    private float width;
    private boolean geodesic;

    // Stand-in plumbing: the real class is made only by GoogleMap.addPolyline; map is its polyline list.
    public Polyline(PolylineOptions options, List<Polyline> map) {
        this.points = options.getPoints();
        this.map = map;
    }

    public void remove() {
        map.remove(this);
    }

    public void setGeodesic(boolean geodesic) {
        this.geodesic = geodesic;
    }

    /** getPoints and getColor: read by the tests only (the app does not call them). */
    public List<LatLng> getPoints() {
        return points;
    }

    /**
     * 0 until set here; the SDK's default is opaque black.
     */
    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setWidth(float width) {
        this.width = width;
    }
}
