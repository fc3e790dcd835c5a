/*
 * Shows a zoomable tiled world map with a marker for each "map" entry of the metro data whose x
 * and y are both positive. Tapping a marker slides the map to it and opens a callout with the
 * entry's localized texts. When the entry has an "android" id, the callout also offers a button
 * that opens that id's store page, falling back to the web page if no app handles the market link.
 * The toolbar's home button closes the activity.
 */
package com.dordafen.metro;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import com.dordafen.metro.kyiv.R;
import com.qozix.tileview.TileView;
import com.qozix.tileview.markers.MarkerLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class DiscovermoreActivity extends BaseActivity {

	TileView tileView;

	/**
	 * x and y are tile-set coordinates, not latitude and longitude.
	 */
	public void centerMap(double x, double y) {

		// Posting defers the scroll to a later turn of the UI thread instead of running it during
		// onCreate, before the view is laid out.
		tileView.post(new Runnable() {
			@Override
			public void run() {
				tileView.scrollToAndCenter(x, y);
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_discovermore);
		Toolbar toolbar = findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true) ;
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		setTitle(R.string.discover_more);

		tileView = new TileView(this);
		tileView.setId(R.id.tileview_id);

		FrameLayout contain = findViewById(R.id.content);
		contain.addView(tileView);

		tileView.setScaleLimits( 0, 4 );
		// the size of the tile set
		tileView.setSize( 4096, 2428 );

		// Four tile sets are used, each at half the scale of the one before, and TileView fills
		// the two %d in each asset path.
		tileView.addDetailLevel( 1f, "tiles/worldmap/1000/%d_%d.png" );
		tileView.addDetailLevel( 0.5f, "tiles/worldmap/500/%d_%d.png" );
		tileView.addDetailLevel( 0.25f, "tiles/worldmap/250/%d_%d.png" );
		tileView.addDetailLevel( 0.125f, "tiles/worldmap/125/%d_%d.png" );

		// let's start at minimum zoom
		tileView.setScale( 0f );

		tileView.setShouldRenderWhilePanning( true );
		tileView.setShouldLoopScale( false );

		// These anchors shift each marker left by half its width and up by its full height, so the
		// image's bottom centre sits on the point.
		tileView.setMarkerAnchorPoints( -0.5f, -1);

		// 2048, 1214 is half of the 4096 x 2428 size, which is the centre of the tile set.
		centerMap(2048, 1214);

		try {
			// A missing "map" array or a non-integer x or y throws, which stops adding the
			// remaining markers. Skipped entries still use up their index, so tags keep matching
			// array positions.
			for (int i = 0; i < MyApplication.metroData.getJSONArray("map").length(); i++) {
				JSONObject item = MyApplication.metroData.getJSONArray("map").getJSONObject(i);
				int x = item.getInt("x");
				int y = item.getInt("y");
				if (x > 0 && y > 0) {
					ImageView marker = new ImageView(this);
					// The tag keeps the array index as text, and the tap listener parses it back
					// to find the entry.
					marker.setTag("" + i);
					marker.setImageResource(R.drawable.metro_icon);
					// The listener is set on the shared marker layout, so each iteration sets the
					// same one.
					tileView.getMarkerLayout().setMarkerTapListener(markerTapListener);
					tileView.addMarker(marker, x, y, null, null);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private final MarkerLayout.MarkerTapListener markerTapListener =
			new MarkerLayout.MarkerTapListener() {
				@Override
				public void onMarkerTap( View view, int x, int y ) {
					try {
						int station_n = Integer.parseInt((String)view.getTag());
						JSONObject station = MyApplication.metroData.getJSONArray("map").getJSONObject(station_n);
						tileView.slideToAndCenter(station.getDouble("x"), station.getDouble("y"));
						RouteBubbleView bubble = new RouteBubbleView( view.getContext() );
						// The callout uses the same anchors as the markers, so it points at the
						// station's spot.
						tileView.addCallout( bubble, station.getInt("x"), station.getInt("y"), -0.5f, -1 );
						bubble.animateIn();
						bubble.setTitle(app.getLocalizedString(station, "atext1"));
						bubble.setSubtitle(app.getLocalizedString(station, "atext2"));
						String packageId = "";
						// Stations without an "android" entry get no extra button, since the id
						// stays empty.
						if (station.has("android")) {
							packageId = station.getString("android");
						}

						bubble.fromButton.setVisibility(View.GONE);
						bubble.toButton.setVisibility(View.GONE);
						bubble.extraButton.setVisibility(packageId.length() > 0? View.VISIBLE : View.GONE);
						bubble.extraButton.setText("  " + getText(R.string.discover_more) + "  ");
						// A final copy is needed so the anonymous click listener can capture the
						// id.
						final String androidPath = packageId;

						bubble.extraButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								try {
									// The market scheme opens a store app, and
									// ActivityNotFoundException means none is installed, so the
									// web address is used instead.
									startActivity(new Intent(Intent.ACTION_VIEW,
											Uri.parse("market://details?id=" + androidPath)));
								} catch (ActivityNotFoundException anfe) {
									startActivity(new Intent(Intent.ACTION_VIEW,
											Uri.parse("https://play.google.com/store/apps/details?id=" + androidPath)));
								}
							}
						});

						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.WRAP_CONTENT
						);

						// This stretches the bubble's button row to the full width.
						bubble.buttonsLayout.setLayoutParams(params);

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home (up) button closes this activity, and the item still passes on to the
		// superclass.
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
		}
		return super.onOptionsItemSelected(item);
	}

}
