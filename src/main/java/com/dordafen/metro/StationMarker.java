package com.dordafen.metro;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.layer.overlay.Marker;

/**
 * A station's marker on the offline map; stationId holds the station id.
 */
public class StationMarker extends Marker {
    /**
     * Not set by the constructor; null until assigned.
     */
    public String stationId;

    public StationMarker(LatLong latLong, Bitmap bitmap, int horizontalOffset, int verticalOffset) {
        super(latLong, bitmap, horizontalOffset, verticalOffset);
    }
}
