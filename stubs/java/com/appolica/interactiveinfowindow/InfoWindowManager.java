// Stand-in for the interactive info-window library (built on the Maps SDK, not here): only the members this app calls; a window is its fragment shown in the map fragment.
package com.appolica.interactiveinfowindow;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

public class InfoWindowManager {
    private final SupportMapFragment host;
    private InfoWindow current;
    private boolean hideOnFling;
    private ContainerSpecification containerSpec;
    private WindowShowListener windowShowListener;

    // Stand-in plumbing: host is the MapInfoWindowFragment whose view holds the shown window.
    public InfoWindowManager(SupportMapFragment host) {
        this.host = host;
    }

    /** Adds the window's fragment to the map fragment's view at once; one window at a time. */
    public void show(InfoWindow window, boolean animated) {
        // The animated flag is ignored in show and hide, while the library animates the window
        // when it is true.
        if (current != null) hide(current, false);
        if (windowShowListener != null) windowShowListener.onWindowShowStarted(window);
        View container = host.getView();
        if (container.getId() == View.NO_ID) container.setId(View.generateViewId());
        host.getChildFragmentManager().beginTransaction()
                .add(container.getId(), window.getWindowFragment()).commitNowAllowingStateLoss();
        current = window;
        if (windowShowListener != null) windowShowListener.onWindowShown(window);
    }

    /** Removes the window's fragment if it is the one shown. */
    public void hide(InfoWindow window, boolean animated) {
        if (window == null || window != current) return;
        if (windowShowListener != null) windowShowListener.onWindowHideStarted(window);
        host.getChildFragmentManager().beginTransaction()
                .remove(window.getWindowFragment()).commitNowAllowingStateLoss();
        current = null;
        if (windowShowListener != null) windowShowListener.onWindowHidden(window);
    }

    /**
     * Only stored: a fling never hides the window in this stub, unlike the library.
     */
    public void setHideOnFling(boolean hideOnFling) {
        this.hideOnFling = hideOnFling;
    }

    public void setContainerSpec(ContainerSpecification containerSpec) {
        this.containerSpec = containerSpec;
    }

    public void setWindowShowListener(WindowShowListener windowShowListener) {
        this.windowShowListener = windowShowListener;
    }

    /** A tap on the map hides the shown window, then reaches the listener. */
    public void setOnMapClickListener(final GoogleMap.OnMapClickListener listener) {
        host.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng point) {
                        hide(current, true);
                        listener.onMapClick(point);
                    }
                });
            }
        });
    }

    public static class ContainerSpecification {
        private final Drawable background;

        public ContainerSpecification(Drawable background) {
            this.background = background;
        }
    }

    public interface WindowShowListener {
        void onWindowShowStarted(InfoWindow infoWindow);

        void onWindowShown(InfoWindow infoWindow);

        void onWindowHideStarted(InfoWindow infoWindow);

        void onWindowHidden(InfoWindow infoWindow);
    }
}
