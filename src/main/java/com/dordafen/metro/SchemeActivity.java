/*
 * Shows a zoomable, tiled scheme image for one station whose id comes from the "id" intent extra.
 * The station's entry in MyApplication.metroData supplies the title and the scheme's pixel size,
 * then TileView is set up with four detail levels and centred on the scheme. The home arrow closes
 * the screen.
 */
package com.dordafen.metro;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;

import com.dordafen.metro.kyiv.R;
import com.qozix.tileview.TileView;
import com.qozix.tileview.widgets.ZoomPanLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class SchemeActivity extends BaseActivity {

    TileView tileView;

    /**
     * Posted to the tile view's queue, so the scroll runs after onCreate returns and the view is
     * attached.
     */
    public void centerOnPoint(final double x, final double y) {
        tileView.post( new Runnable() {
            public void run() {
                tileView.scrollToAndCenter( x, y );
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scheme);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        // If the layout has no toolbar, this relies on the theme supplying an action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        setTitle(R.string.scheme);

        tileView = new TileView(this);
        tileView.setId(R.id.tileview_id);

        FrameLayout container = findViewById(R.id.content);
        container.addView(tileView);

        tileView.setMinimumScaleMode(ZoomPanLayout.MinimumScaleMode.FIT);
        tileView.setScaleLimits(
                0,
                6
        );

        String name = getIntent().getStringExtra("id");

        // Fallback size, kept when the station lookup below throws.
        int schemeWidth = 2000;
        int schemeHeight = 1344;

        try {
            JSONObject st = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(name);

            // Replaces the generic scheme title with the station's display name.
            setTitle(app.getDisplayString(st, "station_name"));

            schemeWidth = st.getInt("sw");
            schemeHeight = st.getInt("sh");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Sets the full-resolution size; detail levels and centerOnPoint use this same pixel
        // space.
        tileView.setSize(schemeWidth,schemeHeight);

        // Four levels at scales 1, 0.5, 0.25 and 0.125 map to folders 1000, 500, 250 and 125;
        // TileView picks a level by the current scale and fills the two %d slots for each tile.
        tileView.addDetailLevel(
                1,
                "https://scheme-tiles.example/uploads/metro/schemes/" + name + "/1000/%d_%d.jpg"
        );
        tileView.addDetailLevel(
                0.5f,
                "https://scheme-tiles.example/uploads/metro/schemes/" + name + "/500/%d_%d.jpg"
        );
        tileView.addDetailLevel(
                0.25f,
                "https://scheme-tiles.example/uploads/metro/schemes/" + name + "/250/%d_%d.jpg"
        );
        tileView.addDetailLevel(
                0.125f,
                "https://scheme-tiles.example/uploads/metro/schemes/" + name + "/125/%d_%d.jpg"
        );

        tileView.setBitmapProvider(new TileBitmapProvider());

        // Requests the lowest scale, while FIT minimum mode keeps the scheme from shrinking below
        // the size that fits the view.
        tileView.setScale(0);
        tileView.setShouldRenderWhilePanning(true);
        tileView.setShouldLoopScale(false);

        // Offsets markers by half their width left and their full height up, so a marker's bottom
        // centre sits on its point.
        tileView.setMarkerAnchorPoints(-0.5f, -1);

        // Opens on the centre of this station's scheme.
        centerOnPoint(schemeWidth / 2.0, schemeHeight / 2.0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            // Closes the activity, then still passes the item on to super.
            finish();

        }
        return super.onOptionsItemSelected(item);
    }


}
