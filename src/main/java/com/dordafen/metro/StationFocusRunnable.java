package com.dordafen.metro;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.Marker;

class StationFocusRunnable implements Runnable {
    final OpenOnMapRunnable parent;
    /**
     * Focuses one station on the UI thread: it selects the online marker, shows the offline window
     * and zooms the online map to 17.
     */
    StationFocusRunnable(OpenOnMapRunnable openOnMapRunnable) {
        parent = openOnMapRunnable;
    }

    @Override
    public void run() {
        // The marker may be null when the map is not drawn yet. getPosition() then throws, and
        // nothing catches it here.
        Marker marker = (Marker) parent.fragment.markersById.get(parent.stationId);
        parent.fragment.selectMarker(marker, false);
        ((InfoWindowFragment) parent.fragment.selectedMarker.getWindowFragment()).hideButtons();
        StationMarker stationMarker = (StationMarker) parent.fragment.stationOverlays.get(parent.stationId);
        parent.fragment.showStationWindow(stationMarker);
        if (parent.fragment.infoMap != null)
            parent.fragment.infoMap.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 17f));

    }
}
