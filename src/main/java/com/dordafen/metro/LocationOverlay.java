package com.dordafen.metro;

import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Circle;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.model.DisplayModel;

/**
 * The user's position on the offline map: a marker over a circle as wide as the fix's accuracy.
 * Nothing is drawn until setPosition is called.
 */
public class LocationOverlay extends Layer {
    private final Marker marker;
    private final Circle circle;

    public LocationOverlay(Marker marker, Circle circle) {
        this.marker = marker;
        this.circle = circle;
    }

    @Override
    public synchronized void setDisplayModel(DisplayModel displayModel) {
        // The marker and circle are not layers of the map, so they get the display model from
        // here.
        super.setDisplayModel(displayModel);
        marker.setDisplayModel(displayModel);
        circle.setDisplayModel(displayModel);
    }

    @Override
    public synchronized void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint) {
        // The circle first, so the marker is drawn over it.
        circle.draw(boundingBox, zoomLevel, canvas, topLeftPoint);
        marker.draw(boundingBox, zoomLevel, canvas, topLeftPoint);
    }

    /** accuracy is the circle's radius in metres. */
    public synchronized void setPosition(double latitude, double longitude, float accuracy) {
        LatLong latLong = new LatLong(latitude, longitude);
        marker.setLatLong(latLong);
        circle.setLatLong(latLong);
        circle.setRadius(accuracy);
        // The new position shows without waiting for the map to move.
        requestRedraw();
    }
}
