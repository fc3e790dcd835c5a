// Stand-in for the interactive info-window library (built on the Maps SDK, not here): only the members this app calls; a window is its fragment shown in the map fragment.
package com.appolica.interactiveinfowindow.fragment;

import com.appolica.interactiveinfowindow.InfoWindowManager;
import com.google.android.gms.maps.SupportMapFragment;

/** Here a map fragment (getMapAsync inherited) whose plain view also holds the shown info window. */
public class MapInfoWindowFragment extends SupportMapFragment {
    private final InfoWindowManager infoWindowManager = new InfoWindowManager(this);

    public InfoWindowManager infoWindowManager() {
        return infoWindowManager;
    }
}
