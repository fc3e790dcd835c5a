/*
 * Posted with a delay for an "openonmap" event; if the fragment is still attached, moves focusing
 * the station onto the UI thread.
 */
package com.dordafen.metro;

class OpenOnMapRunnable implements Runnable {
    final MetroMapFragment fragment;
    final String stationId;

    OpenOnMapRunnable(MetroMapFragment fragment, String stationId) {
        this.fragment = fragment;
        this.stationId = stationId;
    }

    @Override
    public void run() {
        if (fragment.getActivity()!=null) {
            fragment.getActivity().runOnUiThread(new StationFocusRunnable(this));
        }

    }
}
