package com.dordafen.metro;

import p4.g_2;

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
        // The marker may be null when the map is not drawn yet. marker.a() then throws, and
        // nothing catches it here.
        g_2 marker = (g_2) parent.fragment.markersById.get(parent.stationId);
        parent.fragment.selectMarker(marker, false);
        ((InfoWindowFragment) parent.fragment.selectedMarker.c()).hideButtons();
        d2.a_2 stationMarker = (d2.a_2) parent.fragment.stationOverlays.get(parent.stationId);
        parent.fragment.showStationWindow(stationMarker);
        if (parent.fragment.infoMap != null)
            parent.fragment.infoMap.j(n4.b_2.b(marker.a(), 17f));

    }
}
