/*
 * Builds the scheme tab in onActivityCreated: the zoom/pan layout holding the map, the station
 * bubble, the slide-down route panel and the banner. A single tap is hit-tested against station
 * hotspots in onMapTap, which opens the bubble through showBubble; placeBubble keeps it on its
 * station. From and To write the shared MyApplication.fromStation/toStation and post "route". The
 * bus handler, registered only between onStart and onStop, turns that and the other commands into
 * route building, panel changes, redraws and scrolling. MyApplication.selectedIndex is the shared
 * state telling whether a route is shown.
 */
package com.dordafen.metro;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.dordafen.metro.kyiv.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.qozix.tileview.widgets.ZoomPanLayout;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Scheme tab: MetroMapView in a zoom/pan layout. A tap on a station's hotspots opens a bubble with
 * From / To; the "route" event builds the route, which the scheme and the slide-down panel show.
 */
public class StationMapFragment extends Fragment {

    public MyApplication app;
    ZoomPanLayout zoomPanLayout;
    MetroMapView mapView;
    RouteBubbleView bubble;
    SlideDownView slideDownView;
    LinearLayout adContainer;
    AdView adView;
    /**
     * Id of the station whose bubble was last opened; From and To copy it into the route ends.
     */
    String pickedStationId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_station_map, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // getView is non-null here because onCreateView returned the inflated layout.
        super.onActivityCreated(savedInstanceState);
        View rootView = getView();
        app = (MyApplication) getContext().getApplicationContext();
        FrameLayout content = rootView.findViewById(R.id.scheme_content);
        content.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.schemeBG));

        // A single tap is turned into map pixels at scale 1, the coordinates of the hotspots.
        zoomPanLayout = new ZoomPanLayout(getContext()) {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Example: a tap at view x 100 with scrollX 300 and scale 0.5 gives map x (100 +
                // 300) / 0.5 = 800.
                onMapTap((e.getX() + getScrollX()) / getScale(), (e.getY() + getScrollY()) / getScale());
                return super.onSingleTapConfirmed(e);
            }
        };
        // The layout's base size is the scheme's full pixel size, the frame that scale 1 and the
        // hotspot coordinates refer to.
        zoomPanLayout.setSize(MyApplication.metroWidth, MyApplication.metroHeight);
        zoomPanLayout.setMinimumScaleMode(ZoomPanLayout.MinimumScaleMode.FIT);
        // Scale 2 is the deepest zoom; the lower limit 0 leaves the smallest scale to the FIT
        // mode.
        zoomPanLayout.setScaleLimits(0, 2);
        mapView = new MetroMapView(getContext());
        mapView.reload();
        zoomPanLayout.addView(mapView);
        // MetroMapView is itself a zoom/pan listener and is registered ahead of the bubble's
        // listener.
        zoomPanLayout.addZoomPanListener(mapView);
        // Starts with the whole scheme in view.
        zoomPanLayout.setScale(0);
        content.addView(zoomPanLayout);

        bubble = new RouteBubbleView(getContext());
        bubble.fromButton.setText(R.string.from);
        bubble.toButton.setText(R.string.to);
        bubble.fromButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bubble.setVisibility(View.GONE);
                // From stores the shared start, announces it to other screens, then asks for a
                // route; buildRoute only plans once both ends are set.
                MyApplication.fromStation = pickedStationId;
                EventBus.getDefault().post(new NavigationEvent("setFrom." + MyApplication.fromStation));
                EventBus.getDefault().post(new NavigationEvent("route"));
            }
        });
        bubble.toButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bubble.setVisibility(View.GONE);
                // To mirrors From for the destination end.
                MyApplication.toStation = pickedStationId;
                EventBus.getDefault().post(new NavigationEvent("setTo." + MyApplication.toStation));
                EventBus.getDefault().post(new NavigationEvent("route"));
            }
        });
        // The params are kept on the bubble so placeBubble can move it through its left and top
        // margins inside the FrameLayout.
        bubble.bubbleParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        content.addView(bubble, bubble.bubbleParams);
        // It is added after the zoom layout so it draws above the scheme, and it stays hidden
        // until a station is tapped.
        bubble.setVisibility(View.GONE);
        // The bubble follows its station while the scheme is panned or zoomed.
        zoomPanLayout.addZoomPanListener(new ZoomPanLayout.ZoomPanListener() {
            public void onPanBegin(int x, int y, Origination origin) {
            }

            public void onPanUpdate(int x, int y, Origination origin) {
                placeBubble();
            }

            public void onPanEnd(int x, int y, Origination origin) {
            }

            public void onZoomBegin(float scale, Origination origin) {
            }

            public void onZoomUpdate(float scale, Origination origin) {
                placeBubble();
            }

            public void onZoomEnd(float scale, Origination origin) {
            }
        });

        slideDownView = rootView.findViewById(R.id.slide_down_view);
        // Raised within its own parent so the views added to content at runtime do not draw over
        // the panel.
        slideDownView.bringToFront();
        slideDownView.setup(content, StationMapFragment.this, false);

        adContainer = rootView.findViewById(R.id.scheme_banner);
        adView = new AdView(getActivity());
        adView.setAdSize(AdSize.BANNER);
        // The configured banner unit is used only when it is set and non-empty.
        if (MyApplication.bannerId != null && MyApplication.bannerId.length() > 0) {
            adView.setAdUnitId(MyApplication.bannerId);
        } else {
            adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
        }
        adContainer.addView(adView);
        // Called once here so the banner matches the current ad state when the tab is first built.
        reloadBanner();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Bus events posted while the fragment is stopped are not received here.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /** Loads the banner when ads may be shown, else hides its place. Called when the tab is entered. */
    public void reloadBanner() {
        // adView is null until onActivityCreated, so calls made before then do nothing.
        if (adView == null) return;
        if (AdsState.adsAllowed.get()) {
            adContainer.setVisibility(View.VISIBLE);
            adView.loadAd(new AdRequest.Builder().build());
        } else {
            adContainer.setVisibility(View.GONE);
        }
    }

    /** x and y are map pixels at scale 1; a tap outside every station closes the bubble. */
    void onMapTap(float x, float y) {
        try {
            // Stations are checked in key order. The first hotspot that contains the point wins,
            // so overlapping hotspots open the earlier station.
            JSONObject stations = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations");
            Iterator<String> keys = stations.keys();
            while (keys.hasNext()) {
                JSONObject station = stations.getJSONObject(keys.next());
                JSONArray hotspots = station.optJSONArray("hotspots");
                for (int i = 0; hotspots != null && i < hotspots.length(); i++) {
                    // Each hotspot is a Rect in Rect.flattenToString form; a string that does not
                    // parse gives null and is skipped.
                    Rect rect = Rect.unflattenFromString(hotspots.getString(i));
                    // The point is truncated to whole pixels, e.g. 812.7 becomes 812. contains
                    // counts the left and top edges as inside and the right and bottom edges as
                    // outside.
                    if (rect != null && rect.contains((int) x, (int) y)) {
                        showBubble(station);
                        return;
                    }
                }
            }
        } catch (JSONException e) {
            // A malformed station ends the search, and the code falls through to hiding the
            // bubble.
            e.printStackTrace();
        }
        bubble.setVisibility(View.GONE);
    }

    void showBubble(JSONObject station) throws JSONException {
        pickedStationId = station.getString("station_id");
        // Outside English, the English name is shown below the title. Here "A/|B" becomes "A/B"
        // and any other "|" becomes a space, so "A|B" becomes "A B".
        if (!app.isEnglish() && station.getString("station_name_en").length() > 0) {
            bubble.setSubtitle(station.getString("station_name_en").replace("/|", "/").replace("|", " "));
        } else {
            bubble.setSubtitle(null);
        }
        bubble.setTitle(app.getDisplayString(station, "station_name"));
        // d equal to 1 marks a station that cannot be picked. It gets no From/To buttons, and its
        // d_msg text replaces the subtitle set above.
        if (station.getInt("d") == 1) {
            bubble.hideButtons();
            bubble.setSubtitle(app.getLocalizedString(station, "d_msg"));
        } else {
            bubble.showButtons();
        }
        // x_p/y_p give the station's point in scale-1 map pixels, where the bubble's arrow tip
        // belongs.
        bubble.anchorX = station.getInt("x_p");
        bubble.anchorY = station.getInt("y_p");
        bubble.setVisibility(View.VISIBLE);
        // The bubble is placed before the animation, so the animation starts at the station.
        placeBubble();
        bubble.animateIn();
    }

    /** Puts the bubble's arrow tip on its station at the current scroll and scale. */
    void placeBubble() {
        if (bubble == null || bubble.getVisibility() != View.VISIBLE) return;
        // measure(0, 0) is UNSPECIFIED on both axes and gives the bubble's natural size, which is
        // used for centring.
        bubble.measure(0, 0);
        float scale = zoomPanLayout.getScale();
        // Example: anchorX 800 at scale 0.5, scrollX 100 and width 200 gives left 400 - 100 - 100
        // = 200. With anchorY 600, scrollY 50 and height 80, top is 300 - 50 - 80 = 170, so the
        // bubble's bottom edge sits on the station.
        int left = (int) (bubble.anchorX * scale) - zoomPanLayout.getScrollX() - bubble.getMeasuredWidth() / 2;
        int top = (int) (bubble.anchorY * scale) - zoomPanLayout.getScrollY() - bubble.getMeasuredHeight();
        bubble.bubbleParams.setMargins(left, top, 0, 0);
        bubble.setLayoutParams(bubble.bubbleParams);
    }

    /** Both ends set: plan the routes; otherwise clear a shown route. routeComplited follows either way. */
    void buildRoute() {
        // An empty fromStation or toStation counts as unset. selectedIndex -1 means no route is
        // shown, so resetRoute is posted only when one is.
        if (MyApplication.fromStation.length() > 0 && MyApplication.toStation.length() > 0) {
            new RoutePlanner(getContext(), MyApplication.fromStation, MyApplication.toStation).buildRoute();
        } else if (MyApplication.selectedIndex >= 0) {
            EventBus.getDefault().post(new NavigationEvent("resetRoute"));
            MyApplication.selectedIndex = -1;
        }
        EventBus.getDefault().post(new NavigationEvent("routeComplited"));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NavigationEvent event) {
        String action = event.message;
        // Commands with an argument take the form "name.arg". args[0] is the name, and
        // "routePage.2" selects page 2. A plain command yields one element.
        String[] args = action.split("\\.");
        if (action.equals("route")) {
            // The bubble is closed whenever a route is requested, including requests from other
            // screens.
            bubble.setVisibility(View.GONE);
            buildRoute();
        }
        if (action.equals("routeComplited")) {
            // A selected route brings the panel back to its start; with none, the panel is hidden.
            // The scheme is then redrawn with or without the route.
            if (MyApplication.selectedIndex >= 0) {
                slideDownView.resetToStart();
            } else {
                slideDownView.hide();
            }
            mapView.invalidate();
        }
        if (action.equals("reloadMap")) {
            // The layout is resized to the current metroWidth/metroHeight before the view reloads.
            // This keeps the tap mapping and the scale in step with the scheme.
            zoomPanLayout.setSize(MyApplication.metroWidth, MyApplication.metroHeight);
            mapView.reload();
        }
        if (action.equals("datachanged")) slideDownView.notifyAdapters();
        if (action.equals("resetRoute")) slideDownView.resetPages();
        if (action.equals("closeHandle")) slideDownView.collapse();
        if (action.equals("cancelRoute")) {
            slideDownView.hide();
            mapView.invalidate();
        }
        if (args[0].equals("routePage")) {
            slideDownView.selectPage(Integer.parseInt(args[1]), false);
            // The scheme is redrawn so it shows the route of the newly selected page.
            mapView.invalidate();
        }
        if (args[0].equals("open") && args.length > 1) {
            try {
                JSONObject station = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(args[1]);
                float scale = zoomPanLayout.getScale();
                // slideToAndCenter takes pixels at the current scale, so x_p 800 at scale 0.5
                // becomes 400.
                zoomPanLayout.slideToAndCenter((int) (station.getInt("x_p") * scale), (int) (station.getInt("y_p") * scale));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
