/*
 * Shows one station on a Google map. The station id in the intent picks its entry in the loaded
 * metro data. Its display name becomes the title, and its lat/lon places a marker once the map is
 * ready. Up navigation just finishes the activity.
 */
package com.dordafen.metro;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.dordafen.metro.kyiv.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A larger map of the station passed as the "active_station" extra, centred on its marker.
 */
public class SecondMapActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_second_map);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // getSupportActionBar is non-null here because the toolbar was just set as the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        try {
            // An id not among the stations, or a station without lat/lon, throws JSONException. It
            // is caught below, so the screen keeps its default title and a map without a marker.
            final JSONObject station = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations")
                    .getJSONObject(getIntent().getStringExtra("active_station"));
            final String name = app.getDisplayString(station, "station_name");
            final LatLng position = new LatLng(station.getDouble("lat"), station.getDouble("lon"));
            setTitle(name);
            ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.second_map)).getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {
                    map.addMarker(new MarkerOptions().position(position).title(name));
                    // Zoom 16 is a street-level view, centred on the station.
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 16f));
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
