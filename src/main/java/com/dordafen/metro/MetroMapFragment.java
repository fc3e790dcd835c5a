/*
 * Shows the metro network on a map for picking stations and routes, on either an online map or a
 * downloaded mapsforge map. Station data come from MyApplication.metroData and the chosen route
 * from shared static fields such as fromStation, toStation and selectedIndex; redrawRoute turns
 * them into markers and polylines on the active map. Outside control arrives as string
 * NavigationEvents on EventBus, parsed in onMessageEvent while the fragment is started. Map
 * buttons set mapLayerType, updateMapTypeButtons turns it into offlineMode, and switchMapMode
 * applies it and schedules a redraw. A sliding panel details the picked station.
 */
package com.dordafen.metro;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.appolica.interactiveinfowindow.fragment.MapInfoWindowFragment;
import com.dordafen.metro.kyiv.R;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.Dimension;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.util.LatLongUtils;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.overlay.Circle;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.model.common.Observer;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.InternalRenderTheme;

import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.GoogleMap;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.appolica.interactiveinfowindow.InfoWindow;
import com.appolica.interactiveinfowindow.InfoWindowManager;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.BaseAdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Serves as its own listener for info window events, marker clicks on the main map, permission
 * results, platform location fixes, and mapsforge frame buffer changes, the last arriving through
 * Observer.onChange once initOnlineMap registers it.
 */
public class MetroMapFragment extends Fragment implements InfoWindowManager.WindowShowListener,
        GoogleMap.OnMarkerClickListener, ActivityCompat.OnRequestPermissionsResultCallback,
        LocationListener, Observer
{
	/**
	 * Log tag shared by every log call in this fragment, including the download task and the ad
	 * callbacks.
	 */
	static String TAG = "map";
	View rootView;
	private Context appContext;

	TextView stationNameView;
	TextView lineNameView;
	TextView lineMarkView;
	TextView openHoursView;
	TextView messageView;
	LinearLayout adContainer;
	Button schemeButton;
	/**
	 * Created lazily by the first tap on the location button while the full-screen mapsforge view
	 * exists; onLocationChanged updates it only when it is non-null.
	 */
	private LocationOverlay locationOverlay=null;
	/**
	 * mapLayer renders tiles for the full-screen mapsforge view built by initOnlineMap,
	 * offlineTileLayer for the small mapsforge view in the sliding panel built by initOfflineMap;
	 * both read the same downloaded offline.map file.
	 */
	TileRendererLayer mapLayer, offlineTileLayer;
	public MyApplication app;
	protected LocationManager locationManager;

	/**
	 * Bubble drawn over the full-screen mapsforge view; it stays null until initOnlineMap
	 * succeeds, so each caller that can run earlier checks it first.
	 */
	RouteBubbleView stationInfoWindow;

	/**
	 * Request code handed to PermissionUtils.requestPermission and matched in
	 * onRequestPermissionsResult; results with any other code are ignored.
	 */
	private final int REQUEST_LOCATION = 1;

	TextView distanceKmView;
	LinearLayout distanceLayout;
	LinearLayout transfersLayout;
	LinearLayout transfersListLayout;

	ImageButton shareButton;
	private ImageButton removeAdsButton;
	ImageButton cancelRouteButton;

	LinearLayout dragView;
	/**
	 * Id of the station currently shown in the sliding panel, used as the key into metroData
	 * stations; set by showStation and cleared to null whenever the panel is hidden.
	 */
	String selectedStation;
	SlidingUpPanelLayout slidingLayout;

	/**
	 * Set when location permission is refused; the next "location" event shows the rationale
	 * dialog once and clears it.
	 */
	private boolean pendingLocationDialog = false;
	/**
	 * Makes startLocationUpdates ask for the permission at most once per fragment instance, so
	 * later calls without permission do nothing.
	 */
	private boolean permissionRequested = false;

	/**
	 * Info window manager of the main map fragment; it shows and hides the InfoWindow held in
	 * selectedMarker.
	 */
	private InfoWindowManager mapController;
	MapInfoWindowFragment mapInfoFragment;
	/**
	 * googleMap is the small map inside the sliding panel, infoMap the main full-screen map; each
	 * is null until its own getMapAsync callback runs.
	 */
	private GoogleMap googleMap;
	GoogleMap infoMap = null;
	public RewardedAd rewardedAd;
	boolean autoCenter = false;
	/**
	 * Station id to main-map Marker, cleared and refilled by every redrawRoute, so lookups made
	 * before the first redraw find nothing.
	 */
	HashMap markersById = new HashMap();
	private Context context;
	private SlideDownView slideDownView;
	/**
	 * InfoWindow currently shown on the main map; selectMarker hides the old one before replacing
	 * it.
	 */
	InfoWindow selectedMarker;
	String travelMode = "walking";
	/**
	 * mapView is the full-screen mapsforge view and offlineMapView the small one in the panel;
	 * both are created only when a non-empty offline.map exists and are destroyed in onDestroy.
	 */
	private MapView mapView = null;
	private MapView offlineMapView = null;
	/**
	 * offlineMode is the mode the buttons ask for, offlineEnabled the mode actually applied;
	 * switchMapMode acts only when they differ, and redrawRoute draws mapsforge station markers
	 * only while offlineEnabled is true.
	 */
	boolean offlineMode = false;
	boolean offlineEnabled = false;
	private Polyline routePolyline;
	Button mapButton;
	Button satelliteButton;
	Button offlineButton;
	/**
	 * 0 selects the normal online map, 1 the satellite map, 2 the offline mapsforge map; values of
	 * 3 or more wrap to 0.
	 */
	int mapLayerType = 0;
	LinearLayout offlinePromptLayout;
	Button rewardButton, cancelOfflineButton;
	ProgressBar downloadProgress;
	/**
	 * Loaded from and saved to the preference "offline_prompt_hidden", so a cancelled download
	 * prompt stays hidden across launches until an "offline-show" event clears it.
	 */
	boolean offlinePromptHidden = false;

	public void onMapsReady() {

	}


	/**
	 * Makes the picked station the route origin, announces it with a "setFrom.<id>" event, then
	 * asks buildRoute to plan, which does so only once the destination is also set.
	 */
	private final View.OnClickListener setFromClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			MyApplication.fromStation = pickedStationId;
			EventBus.getDefault().post(new NavigationEvent("setFrom."+MyApplication.fromStation));
			buildRoute();
		}
	};

	/**
	 * Mirror of the origin listener for the destination: stores the picked station in toStation,
	 * posts "setTo.<id>" and calls buildRoute.
	 */
	private final View.OnClickListener setToClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			MyApplication.toStation = pickedStationId;
			EventBus.getDefault().post(new NavigationEvent("setTo."+MyApplication.toStation));
			buildRoute();
		}
	};
	/**
	 * Set when redrawRoute throws.
	 */
	private boolean routeError = false;
	/**
	 * True while a camera fit animation started by redrawRoute is running, so overlapping redraws
	 * do not start another fit; both animation callbacks clear it.
	 */
	boolean routeBoundsFit = false;

	/**
	 * Station id to mapsforge StationMarker, filled only while offlineEnabled is true and emptied
	 * at the start of each offline redraw after its layers are removed.
	 */
	final HashMap stationOverlays = new HashMap();
	/**
	 * Becomes true once the first camera fit finishes, is cancelled, or a redraw fails; the
	 * "openonmap" handler waits 2500 ms before that and 500 ms after.
	 */
	boolean boundsSet = false;
	/**
	 * Station id of the marker last tapped on either map, read by the from and to listeners when
	 * the user picks an endpoint.
	 */
	private String pickedStationId;
	/**
	 * Cleared on every frame buffer change in onChange.
	 */
	protected BoundingBox visibleBox;

	/** save the current route to favorites and open favorites screen */
	private final View.OnClickListener favClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Saves only when a route variant is selected; favorites are loaded lazily from the
			// "favs" preference, and a missing or unparsable value leaves an empty object so the
			// put below still works.
			if (MyApplication.selectedIndex>=0) {
				if (MyApplication.favorites==null) {
					try {
						MyApplication.favorites = new JSONObject(MyApplication.prefs.getString("favs","{}"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (MyApplication.favorites==null) {
						MyApplication.favorites = new JSONObject();
					}
				}
				// Key joins both endpoints and the variant index, e.g. from "12", to "34", index 0
				// gives "12-34-0", so the same variant is stored once however often the button is
				// pressed.
				String routeId = String.format("%s-%s-%d", MyApplication.fromStation, MyApplication.toStation, MyApplication.selectedIndex);
				if (!MyApplication.favorites.has(routeId)) {
					try {
						// Copies the route through its JSON text, adds "n" with the save time in
						// milliseconds, and writes the whole favorites object back to preferences
						// with a synchronous commit.
						JSONObject fav = new JSONObject(((Route) MyApplication.itemList.get(MyApplication.selectedIndex)).toJson().toString());
						fav.put("n",System.currentTimeMillis());
						MyApplication.favorites.put(routeId, fav);
						MyApplication.prefsEditor.putString("favs", MyApplication.favorites.toString());
						MyApplication.prefsEditor.commit();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			// The favorites screen opens whether or not anything was saved; it is started through
			// the activity with request code 111, so the activity receives its result.
			Intent intent = new Intent(getContext(), MainFav.class);
			getActivity().startActivityForResult(intent, 111);
		}
	};
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView =  inflater.inflate(R.layout.fragment_main_map, container, false);
		return rootView;
	}
	/**
	 * Binds the panel, ads, maps, buttons and offline prompt in a fixed order:
	 * updateMapTypeButtons needs all three map type buttons bound, and the final offline click
	 * needs the whole setup done, because it can build the mapsforge view at once.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		rootView = getView();
		app = (MyApplication) getContext().getApplicationContext();
		slidingLayout = rootView.findViewById(R.id.sliding_layout);
		dragView = rootView.findViewById(R.id.dragView);
		// The station panel starts hidden and is collapsed to show a station only by showStation.
		slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
		slidingLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
			@Override
			public void onPanelSlide(View view, float v) {
				Log.i(TAG, "onPanelSlide, offset " + v);
			}

			@Override
			public void onPanelStateChanged(View view, SlidingUpPanelLayout.PanelState oldState, SlidingUpPanelLayout.PanelState newState) {
				Log.i(TAG, "onPanelStateChanged " + newState);

				// On expansion without network, the small mapsforge map replaces the online one,
				// centred on the selected station at zoom 17; initOfflineMap creates it lazily and
				// returns without a view when no map file exists, hence the second null check.
				if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
					if (!app.isNetworkAvailable(context)) {
						if (offlineMapView == null) initOfflineMap();
						if (offlineMapView != null) {
							try {
								JSONObject station = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(selectedStation);
								double lat = station.getDouble("lat");
								double lng = station.getDouble("lon");
								offlineMapView.setCenter(new LatLong(lat, lng));
								offlineMapView.setZoomLevel((byte) 17);
								offlineMapView.setVisibility(View.VISIBLE);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					} else {
						if (offlineMapView != null) offlineMapView.setVisibility(View.GONE);
					}
				}

				// Collapsing or hiding the panel hides the small offline map again, so it shows
				// only while the panel is expanded.
				if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED || newState == SlidingUpPanelLayout.PanelState.HIDDEN) {
					if (offlineMapView != null) offlineMapView.setVisibility(View.GONE);
				}
			}
		});
		((SupportMapFragment)getChildFragmentManager().findFragmentById(R.id.botmap)).getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap map) {
				// A station selected before this map was ready is shown again, because showStation
				// moves this map's camera only when googleMap is already set.
				googleMap = map;
				if (selectedStation!=null && selectedStation.length()>0) showStation(selectedStation);

				googleMap.getUiSettings().setZoomControlsEnabled(false);
			}
		});
		// Closing the panel clears the selection and, when the mapsforge bubble exists, also hides
		// it and the main map's info window; a failure to hide the window is logged and ignored.
		try {
			ImageButton closeButton = rootView.findViewById(R.id.botClose);
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
					selectedStation=null;
					if (stationInfoWindow!=null) {
						if (stationInfoWindow!=null) stationInfoWindow.setVisibility(View.GONE);
						try {
							mapController.hide(selectedMarker,false);
						} catch (Exception e) {
							e.printStackTrace();
						}
						slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		stationNameView = rootView.findViewById(R.id.botStationName);
		lineNameView = rootView.findViewById(R.id.botLineName);
		lineMarkView = rootView.findViewById(R.id.botLineMark);
		messageView = rootView.findViewById(R.id.msg);
		adContainer = rootView.findViewById(R.id.botGReklam);
		openHoursView = rootView.findViewById(R.id.botOpenHours);
		// The line mark's background must be a GradientDrawable; it starts red until
		// applyLineStyle restyles it for a station's line.
		GradientDrawable gd = (GradientDrawable) lineMarkView.getBackground();
		gd.setColor(Color.RED);

		FrameLayout content = rootView.findViewById(R.id.content);

		// The banner loads only when the consent manager allows ad requests and ad removal has not
		// been bought; otherwise its container is hidden.
		AdRequest adRequest = new AdRequest.Builder().build();
		BaseAdView adView = new AdView(getActivity());
		adView.setAdSize(AdSize.BANNER);
		if (MyApplication.bannerId!=null && MyApplication.bannerId.length()>0) {
			adView.setAdUnitId(MyApplication.bannerId);
		} else {
			adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
		}
		adContainer.addView(adView);
		if (MyApplication.consentManager.canRequestAds() && !MyApplication.prefs.getBoolean("removeadspurchased",false)) {
			adView.loadAd(adRequest);
		} else {
			adContainer.setVisibility(View.GONE);
		}

		// Opens the separate map screen with the selected station id as "active_station", which
		// may be null when no station is selected.
		Button largeMap = rootView.findViewById(R.id.mapsclick);
		largeMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getContext(),SecondMapActivity.class);
				intent.putExtra("active_station",selectedStation);
				getContext().startActivity(intent);
			}
		});
		TextView openHours = rootView.findViewById(R.id.botOpenHours);

		schemeButton = rootView.findViewById(R.id.schemeButton);
		transfersLayout = rootView.findViewById(R.id.transfers);

		transfersListLayout = rootView.findViewById(R.id.transferslist);
		distanceLayout = rootView.findViewById(R.id.dist);
		distanceKmView = rootView.findViewById(R.id.distkm);

		// Opens walking directions to the selected station as a web directions link; the
		// destination is "lat,lon", e.g. 50.45 and 30.52 give "50.45,30.52". Nothing happens when
		// no station is selected.
		Button navigateButton = rootView.findViewById(R.id.naviButton);
		navigateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (selectedStation != null) {
					try {
						JSONObject station = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(selectedStation);
						double lat = station.getDouble("lat");
						double lng = station.getDouble("lon");
						Uri.Builder builder = new Uri.Builder();
						builder.scheme("https")
								.authority("www.google.com")
								.appendPath("maps")
								.appendPath("dir")
								.appendPath("")
								.appendQueryParameter("api", "1")
								.appendQueryParameter("travelmode", "walking")
								.appendQueryParameter("destination", lat+","+lng);
						String url = builder.build().toString();
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(url));
						startActivity(i);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
		// Kept above sibling views and hidden until a route is complete, when the "routeComplited"
		// handler shows it.
		cancelRouteButton = rootView.findViewById(R.id.cancelRoute);
		cancelRouteButton.bringToFront();
		cancelRouteButton.setVisibility(View.GONE);
		cancelRouteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// "resetRoute" is posted while the route fields still hold the old route;
				// "cancelRoute" comes after they are cleared, so its redrawRoute draws the network
				// with no route selected.
				EventBus.getDefault().post(new NavigationEvent("resetRoute"));
				MyApplication.fromStation = "";
				MyApplication.toStation = "";
				MyApplication.selectedIndex = -1;
				EventBus.getDefault().post(new NavigationEvent("cancelRoute"));
			}
		});

		downloadProgress = rootView.findViewById(R.id.progress);
		// The drawable is mutated before tinting so the white filter applies to this bar only and
		// not to others loaded from the same resource.
		Drawable progressDrawable = downloadProgress.getProgressDrawable().mutate();
		progressDrawable.setColorFilter(Color.WHITE, android.graphics.PorterDuff.Mode.SRC_IN);
		downloadProgress.setProgressDrawable(progressDrawable);
		downloadProgress.setVisibility(View.GONE);
		offlinePromptLayout = rootView.findViewById(R.id.offline_prompt);
		offlinePromptLayout.setVisibility(View.GONE);
		offlinePromptLayout.bringToFront();
		// The reward button only posts "offline-watch"; onMessageEvent decides whether to show an
		// ad or download straight away.
		rewardButton = rootView.findViewById(R.id.reward);
		rewardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				EventBus.getDefault().post(new NavigationEvent("offline-watch"));
			}
		});
		// Buyers of ad removal see a plain download label instead of the watch-to-unlock text.
		if (MyApplication.prefs.getBoolean("removeadspurchased",false)) {
			rewardButton.setText(R.string.download_offline);
		}
		cancelOfflineButton = rootView.findViewById(R.id.cancelOffline);
		cancelOfflineButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				EventBus.getDefault().post(new NavigationEvent("offline-cancel"));
			}
		});

		// Decides whether to preload a rewarded ad for the offline download; see
		// initOfflinePrompt.
		initOfflinePrompt();

		slideDownView = rootView.findViewById(R.id.slide_down_view);

		slideDownView.bringToFront();
		// The slide-down route view is set up with the content frame and this fragment and kept
		// above the maps.
		slideDownView.setup(content, MetroMapFragment.this,true);

		mapInfoFragment = (MapInfoWindowFragment)
				getChildFragmentManager().findFragmentById(R.id.infoWindowMap);
		// Info windows are managed by the main map fragment's manager and hide when the map is
		// flung.
		mapController = mapInfoFragment.infoWindowManager();
		mapController.setHideOnFling(true);

		mapController.setContainerSpec(new InfoWindowManager.ContainerSpecification(null));
		mapInfoFragment.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap map) {
				// Padding of 20 dp on top and 40 dp at the bottom keeps camera moves and controls
				// clear of overlays; marker taps go to onMarkerClick.
				infoMap = map;
				int top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
				int bottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
				infoMap.setPadding(0, top, 0, bottom);
				infoMap.getUiSettings().setZoomControlsEnabled(true);
				map.setOnMarkerClickListener(MetroMapFragment.this);
			}
		});

		mapController.setWindowShowListener(MetroMapFragment.this);

		// A tap on empty map hides the station panel and clears the selection.
		mapController.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng latLng) {
				slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
				selectedStation=null;
			}
		});
		// Cached context later used by startLocationUpdates, the map initialisers and the download
		// task.
		context = getContext();
		locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		shareButton = rootView.findViewById(R.id.sharebutton);
		shareButton.setVisibility(View.GONE);
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shared text is a label and a link ending in "#map/<from>/<to>", e.g.
				// "#map/12/34"; the button is visible only while a route is complete.
				String url = "https://transit-maps.example"+getString(R.string.app_prefix)
						+"#map/"
						+MyApplication.fromStation
						+"/"+MyApplication.toStation;
				String text = getString(R.string.my_route)+"\n"+url;
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
				startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));
			}
		});
		ImageButton favButton = rootView.findViewById(R.id.fav);
		favButton.setOnClickListener(favClickListener);
		// Hidden after ad removal is bought; the hosting activity must be MainIntroActivity, which
		// runs the purchase flow.
		removeAdsButton = rootView.findViewById(R.id.removeadsbutton);
		if (MyApplication.prefs.getBoolean("removeadspurchased",false)) {
			removeAdsButton.setVisibility(View.GONE);
		}


		removeAdsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainIntroActivity mainActivity = (MainIntroActivity) getActivity();
				mainActivity.startPurchaseFlow();
			}
		});

		// Does nothing without fine location permission. With it, shows the main map's location
		// dot and moves to the last known fix at zoom 14; on the mapsforge view it adds one
		// overlay, a marker plus an accuracy circle with blue fill at alpha 48 and a 2 px blue
		// stroke at alpha 160, and centres on the fix.
		ImageButton myLocation = rootView.findViewById(R.id.loc);
		myLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
						PackageManager.PERMISSION_GRANTED) {

					infoMap.setMyLocationEnabled(true);

					if (app.location!=null) {
						infoMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(app.location.getLatitude(), app.location.getLongitude()), 14.0f));
					}

					if (mapView!=null) {
						if (locationOverlay==null) {
							try {

								Drawable drawable = getResources().getDrawable(R.drawable.ic_maps_indicator_current_position);
								Marker marker = new Marker(null, AndroidGraphicFactory.convertToBitmap(drawable), 0, 0);
								Circle circle = new Circle(null, 0, createPaint(AndroidGraphicFactory.INSTANCE.createColor(48, 0, 0, 255), 0, Style.FILL),
										createPaint(AndroidGraphicFactory.INSTANCE.createColor(160, 0, 0, 255),
												2, Style.STROKE));
								locationOverlay = new LocationOverlay(marker, circle);
								mapView.getLayerManager().getLayers().add(locationOverlay);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						autoCenter  = false;
						if (app.location!=null) {
							if (locationOverlay!=null) locationOverlay.setPosition(app.location.getLatitude(),app.location.getLongitude(),app.location.getAccuracy());

							mapView.setCenter(new LatLong(app.location.getLatitude(),app.location.getLongitude()));
						}
						autoCenter = false;
					}
				}
			}
		});
		// The map, satellite and offline buttons set layer types 0, 1 and 2; updateMapTypeButtons
		// does the rest.
		mapButton = rootView.findViewById(R.id.map);
		mapButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mapLayerType = 0;
				updateMapTypeButtons();
			}
		});

		satelliteButton = rootView.findViewById(R.id.satellite);
		satelliteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mapLayerType = 1;
				updateMapTypeButtons();
			}
		});

		offlineButton = rootView.findViewById(R.id.offline);
		offlineButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mapLayerType = 2;
				updateMapTypeButtons();
			}
		});
		updateMapTypeButtons();

		// The layer button cycles 0, 1, 2 and back to 0.
		ImageButton chLay = rootView.findViewById(R.id.lay);
		chLay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mapLayerType ++;
				if (mapLayerType>=3) mapLayerType = 0;
				updateMapTypeButtons();
			}
		});
		// Without network the fragment starts in offline mode by running the same click path as
		// the offline button.
		if (!app.isNetworkAvailable(context)) {
			offlineButton.performClick();
		}
	}
	@Override
	public void onStart() {
		super.onStart();
		// Events are received only between onStart and onStop; those posted while stopped are not
		// delivered here.
		EventBus.getDefault().register(this);
	}
	@Override
	public void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops location updates and frees the mapsforge views and their resources.
		if (locationManager != null) locationManager.removeUpdates(this);
		if (mapView != null) mapView.destroyAll();
		if (offlineMapView != null) offlineMapView.destroyAll();
	}

    /**
     * Explains why location access is needed; shown by the "location" event after a refusal.
     */
    private void showInfoDialog() {
        PermissionUtils.RationaleDialog.newInstance(true).show(getChildFragmentManager(), "dialog");
    }

	/**
	 * Selects a main-map marker whose snippet holds a station id: loads metro data if missing,
	 * hides the previous window and panel, opens a new InfoWindow, fills its title and subtitle,
	 * and for a closed station (d equal to 1) hides its buttons and shows the closure message
	 * instead. It ends in showStation, which fills and collapses the panel.
	 */
	final void selectMarker(com.google.android.gms.maps.model.Marker marker, boolean zoom) {
		try {
			if (MyApplication.metroData == null || !MyApplication.metroData.has("metro")) app.loadMetroData(false);
			if (selectedMarker != null) {
				mapController.hide(selectedMarker, false);
				slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
				selectedStation = null;

			}
			final InfoWindow.MarkerSpecification params = new InfoWindow.MarkerSpecification(0, 0);
			// selectedMarker is replaced before show, so later code can reach the new window's
			// fragment through it.
			InfoWindow infoWindow = selectedMarker = new InfoWindow(marker, params, new InfoWindowFragment());
			mapController.show(infoWindow, zoom);

			// The snippet holds the station id, set when redrawRoute creates the marker.
			pickedStationId = marker.getSnippet();
			if (routePolyline!=null) routePolyline.remove();
			JSONObject station = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(pickedStationId);
			// In a non-English UI the English name becomes the subtitle, "/|" turning into "/" and
			// any other "|" into a space, e.g. "A|B" gives "A B".
			if (!app.isEnglish() && station.getString("station_name_en").length()>0) {
				String subtitle = station.getString("station_name_en").replace("/|", "/").replace("|"," ");
				(((InfoWindowFragment) selectedMarker.getWindowFragment())).setSubtitle(subtitle);
			} else {
				(((InfoWindowFragment) selectedMarker.getWindowFragment())).setSubtitle(null);
			}
			(((InfoWindowFragment) selectedMarker.getWindowFragment())).setTitle(app.getDisplayString(station,"station_name"));
			if (station.getInt("d")==1) {
				(((InfoWindowFragment) selectedMarker.getWindowFragment())).hideButtons();
				(((InfoWindowFragment) selectedMarker.getWindowFragment())).setSubtitle(app.getLocalizedString(station,"d_msg"));

			} else {
				(((InfoWindowFragment) selectedMarker.getWindowFragment())).showButtons();
			}
			showStation(station.getString("station_id"));

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Plans only when both endpoints are non-empty. With an endpoint missing and a route still
	 * selected, it resets the route view, clears selectedIndex and redraws plain. "routeComplited"
	 * is posted in every case, and its handler reads selectedIndex to show or hide the route
	 * controls.
	 */
	public void buildRoute() {
		if (MyApplication.fromStation.length()>0 && MyApplication.toStation.length()>0) {
			RoutePlanner planner = new RoutePlanner(getContext(),MyApplication.fromStation,MyApplication.toStation);
			planner.buildRoute();
		} else {
			if (MyApplication.selectedIndex>=0) {
				EventBus.getDefault().post(new NavigationEvent("resetRoute"));
				MyApplication.selectedIndex = -1;
				redrawRoute();
			}
		}
		EventBus.getDefault().post(new NavigationEvent("routeComplited"));
	}

	/**
	 * Fills the sliding panel for one station id and collapses it into view: name (plus English
	 * name), line mark and name, closure message, opening hours, transfers, distance and the
	 * scheme button. It also moves the panel map to the station at zoom 17 when that map is ready;
	 * any missing JSON key aborts the rest.
	 */
	private void showStation(String id) {
		try {

			selectedStation = id;
			final JSONObject station = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(id);
			stationNameView.setText(app.getDisplayString(station,"station_name"));
			app.applyLineStyle(station.getString("line_id"),lineMarkView);

			JSONObject line = MyApplication.metroData.getJSONObject("metro").getJSONObject("lines").getJSONObject(station.getString("line_id"));

			lineNameView.setText(app.getDisplayString(line,"line_name"));


			if (!app.isEnglish() && station.getString("station_name_en").length()>0) {
				String ename = station.getString("station_name_en").replace("/|","/").replace("|"," ");
				stationNameView.setText(stationNameView.getText()+" / "+ename);
			}
			if (station.getInt("d")==1) {
				messageView.setText(app.getLocalizedString(station,"d_msg"));
				messageView.setVisibility(View.VISIBLE);
			} else {
				messageView.setVisibility(View.GONE);
			}
			// Transfer icons are indexed by a line's "line_icon"; indexes past the end fall back
			// to 0, the metro icon.
			ArrayList<Drawable> transferIcons = new ArrayList<Drawable>();
			transferIcons.add(getResources().getDrawable(R.drawable.metro_icon));
			transferIcons.add(getResources().getDrawable(R.drawable.icon_boat));
			transferIcons.add(getResources().getDrawable(R.drawable.icon_tram));
			transferIcons.add(getResources().getDrawable(R.drawable.icon_bus));
			transferIcons.add(getResources().getDrawable(R.drawable.icon_troll));
			transferIcons.add(getResources().getDrawable(R.drawable.icon_mono));
			transferIcons.add(getResources().getDrawable(R.drawable.icon_train));
			try {
				// Station hours fall back to the line's "line_wo" and "line_wc" when empty;
				// "06:30" splits into 6 and 30. Missing keys or malformed times land in the catch
				// and hide the row.
				String wo = station.getString("wo");
				String wc = station.getString("wc");
				if (wo.length()==0) wo = line.getString("line_wo");
				if (wc.length()==0) wc = line.getString("line_wc");
				String[] woParts = wo.split(":");
				String[] wcParts = wc.split(":");
				if (wo.length()>0 && wc.length()>0) {
					openHoursView.setText(String.format(getString(R.string.open_hours),
							Integer.parseInt(woParts[0]), Integer.parseInt(woParts[1]), Integer.parseInt(wcParts[0]), Integer.parseInt(wcParts[1])));
					openHoursView.setVisibility(View.VISIBLE);
				} else {
					openHoursView.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				e.printStackTrace();
				openHoursView.setVisibility(View.GONE);
			}
			// The transfer list is rebuilt from scratch on each call; each entry is a station id
			// whose own line supplies the name, mark and icon.
			if (station.has("cross")) {
				transfersListLayout.removeAllViews();
				transfersLayout.setVisibility(View.VISIBLE);
				for (int n=0; n< station.getJSONArray("cross").length(); n++) {
					LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View transferView = vi.inflate(R.layout.cross_station, null);
					TextView transferLineName = transferView.findViewById(R.id.transferStationName);
					TextView transferLineMark = transferView.findViewById(R.id.transferLineMark);
					TextView transferLineNameLabel = transferView.findViewById(R.id.transferLineName);
					ImageView transferIcon = transferView.findViewById(R.id.transferIcon);
					JSONObject crossStation = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(station.getJSONArray("cross").getString(n));
					JSONObject crossLine = MyApplication.metroData.getJSONObject("metro").getJSONObject("lines").getJSONObject(crossStation.getString("line_id"));
					transferLineNameLabel.setText(app.getDisplayString(crossLine,"line_name"));
					app.applyLineStyle(crossStation.getString("line_id"),transferLineMark);
					transferLineName.setText(app.getDisplayString(crossStation,"station_name"));
					if (!app.isEnglish() && crossStation.getString("station_name_en").length()>0) {
						String ename = crossStation.getString("station_name_en").replace("/|","/").replace("|"," ");
						transferLineName.setText(transferLineName.getText()+" / "+ename);
					}

					if (crossLine.has("line_icon")) {
						int icon = crossLine.getInt("line_icon");
						if (icon >= transferIcons.size()) icon = 0;
						transferIcon.setImageDrawable(transferIcons.get(icon));
					}
					transfersListLayout.addView(transferView);
				}
			} else {
				transfersLayout.setVisibility(View.GONE);
			}
			double lat = station.getDouble("lat");
			double lng = station.getDouble("lon");
			if (googleMap!=null) googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 17f));
			double distance = 0;
			// Distance is in metres from the last fix, computed only when the station has non-zero
			// coordinates and a fix exists; a result of 0 hides the row.
			if (lat!=0&&lng!=0) {
				if (app.location!=null) {
					Location sl = new Location("");
					sl.setLatitude(lat);
					sl.setLongitude(lng);
					distance = sl.distanceTo(app.location);
				}
			}
			if (distance>0) {
				distanceKmView.setText(app.formatDistance(distance));
				distanceLayout.setVisibility(View.VISIBLE);
			} else {
				distanceLayout.setVisibility(View.GONE);
			}
			// The scheme button shows only when "scheme" is 1 and opens the scheme screen with the
			// station id; the listener captures this station's object.
			if (station.has("scheme") && station.getInt("scheme")==1) {
				schemeButton.setVisibility(View.VISIBLE);
				schemeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						Intent intent = new Intent(getContext(),SchemeActivity.class);
						try {
							intent.putExtra("id",station.getString("station_id"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						getActivity().startActivity(intent);
					}
				});
			} else {
				schemeButton.setVisibility(View.GONE);
			}
			slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Redraws the route 10 ms later on the UI thread, skipped if the fragment has been detached;
	 * the Handler binds to the calling thread's looper, so that thread must have one.
	 */
	public void scheduleRedraw() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (getActivity()!=null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							redrawRoute();
						}
					});
				}
			}
		}, 10);
	}
	/**
	 * Rebuilds every station marker and line polyline on the main map and, while offlineEnabled,
	 * on the mapsforge view. The first camera fit since the last one ended is aimed at the route,
	 * or at all stations when no route is selected. Any exception ends the redraw early and marks
	 * it failed.
	 */
	public void redrawRoute() {
		try {
			LatLngBounds.Builder activeBoundsBuilder = new LatLngBounds.Builder();
			LatLngBounds.Builder wholeBoundsBuilder = new LatLngBounds.Builder();
			Drawable notch = getResources().getDrawable(R.drawable.metro_notch);
			Drawable closedIcon = getResources().getDrawable(R.drawable.metro_icon_closed);

			ArrayList<Drawable> icons = new ArrayList<>();
			icons.add(getResources().getDrawable(R.drawable.metro_icon));
			icons.add(getResources().getDrawable(R.drawable.icon_boat));
			icons.add(getResources().getDrawable(R.drawable.icon_tram));
			icons.add(getResources().getDrawable(R.drawable.icon_bus));
			icons.add(getResources().getDrawable(R.drawable.icon_troll));
			icons.add(getResources().getDrawable(R.drawable.icon_mono));
			icons.add(getResources().getDrawable(R.drawable.icon_train));

			ArrayList<Drawable> inActiveIcons = new ArrayList<>();
			inActiveIcons.add(getResources().getDrawable(R.drawable.metro_na));
			inActiveIcons.add(getResources().getDrawable(R.drawable.icon_boat_na));
			inActiveIcons.add(getResources().getDrawable(R.drawable.icon_tram_na));
			inActiveIcons.add(getResources().getDrawable(R.drawable.icon_bus_na));
			inActiveIcons.add(getResources().getDrawable(R.drawable.icon_troll_na));
			inActiveIcons.add(getResources().getDrawable(R.drawable.icon_mono_na));
			inActiveIcons.add(getResources().getDrawable(R.drawable.icon_train_na));
			// Old markers and polylines are dropped first so every redraw starts clean; the
			// mapsforge station layers are removed one by one because they share the layer list
			// with tiles.
			infoMap.clear();
			markersById.clear();
			if (offlineEnabled) {
				Iterator i = stationOverlays.keySet().iterator();
				while (i.hasNext()) {
					StationMarker marker = (StationMarker) stationOverlays.get(i.next());
					mapView.getLayerManager().getLayers().remove(marker);
				}
				stationOverlays.clear();

			}
			LinkedList<Layer> activeOverlays = new LinkedList<Layer>();
			LinkedList<Layer> inActiveOverlays = new LinkedList<Layer>();
			for (int l = 0; l < MyApplication.metroData.getJSONArray("jlines").length(); l++) {
				JSONObject line = MyApplication.metroData.getJSONArray("jlines").getJSONObject(l);

				PolylineOptions polylineOptions = new PolylineOptions();
				PolylineOptions polylineOptionsGrey = new PolylineOptions();
				int activeStation = 0;
				// 0 - before route
				// 1 - on route
				// 2 - after route
				for (int s = 0; s < line.getJSONArray("stations").length(); s++) {
					JSONObject station = line.getJSONArray("stations").getJSONObject(s);
					// A station is drawn when it has a name or has "loop" equal to 1. With no
					// route selected every station is active; otherwise only those in the selected
					// route's rawRouteLabels.
					if (station.getString("station_name").length() > 0 || station.getInt("loop") == 1) {
						boolean active = MyApplication.selectedIndex >= 0 ? ((Route) MyApplication.itemList.get(MyApplication.selectedIndex)).rawRouteLabels.contains(station.getString("station_id")) : true;

						double lat = station.getDouble("lat");
						double lon = station.getDouble("lon");
						// Per-line state: 0 before the first route station, 1 while on it, 2 after
						// an inactive station follows it. For A B C D E with route B C E: A is
						// skipped, B and C join the main polyline, D moves the state to 2, and E
						// goes to the second polyline.
						if (MyApplication.selectedIndex >= 0 && !active && activeStation == 1) {
							activeStation = 2;
						}


						if (active) {
							if (MyApplication.selectedIndex >= 0 && activeStation == 2) {
								polylineOptionsGrey.add(new LatLng(lat, lon));
							} else {
								polylineOptions.add(new LatLng(lat, lon));
							}
							if (activeStation == 0) activeStation = 1;
						}

						int lineIcon = line.getInt("line_icon");
						int closed = station.getInt("d");
						if (lineIcon >= icons.size()) lineIcon = 0;

						// Active stations get the line's icon, inactive ones its faded variant; an
						// active closed station (d equal to 1) gets the closed icon.
						Drawable colored = active ? icons.get(lineIcon) : inActiveIcons.get(lineIcon);
						if (closed==1 && active) colored = closedIcon;


						int color = Color.parseColor("#" + line.getString("line_color"));
						float rd = Color.red(color) / 255.0f;
						float gd = Color.green(color) / 255.0f;
						float bd = Color.blue(color) / 255.0f;
						// Inactive colours move 80% toward white: line colour "ff0000" keeps red
						// at 1.0 while green and blue go from 0 to 0.8, giving rgb 255, 204, 204.
						if (!active) {
							rd += (1.0f - rd) * 0.8f;
							gd += (1.0f - gd) * 0.8f;
							bd += (1.0f - bd) * 0.8f;

						}
						color = Color.rgb((int) (rd * 255), (int) (gd * 255), (int) (bd * 255));

						// One notch drawable is reused; it is retinted for each station and drawn
						// into that station's bitmap at once, so each bitmap keeps its own colour.
						notch.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);

						Bitmap bitmap = combineDrawables(colored, notch);

						// Stations at zero coordinates get no marker and add nothing to either
						// bounds. Route stations sit above others through z-index 10 versus 1.
						if (lat != 0 && lon != 0) {
							com.google.android.gms.maps.model.Marker marker = infoMap.addMarker(new MarkerOptions().position(new LatLng(lat, lon)).title(app.getDisplayString(station,"station_name"))
									.icon(BitmapDescriptorFactory.fromBitmap(bitmap)).snippet(station.getString("station_id"))
									.zIndex(active ? 10.0f : 1.0f));
							markersById.put(station.getString("station_id"), marker);
							if (active) activeBoundsBuilder.include(new LatLng(lat, lon));
							wholeBoundsBuilder.include(new LatLng(lat, lon));

							if (offlineEnabled) {
								Drawable drawable = new BitmapDrawable(getResources(), bitmap);
								org.mapsforge.core.graphics.Bitmap offlineBitmap = AndroidGraphicFactory.convertToBitmap(drawable);
								final boolean stationActive = active;
								// The vertical offset of minus half the bitmap height lifts the
								// icon so its bottom edge sits on the station point; a tap inside
								// it opens the offline station bubble.
								StationMarker stationMarker = new StationMarker(new LatLong(lat, lon), offlineBitmap, 0, -offlineBitmap.getHeight() / 2) {
									@Override
									public boolean onTap(LatLong tapLatLong, Point layerXY, Point tapXY) {
										if (contains(layerXY, tapXY)) {
											showStationWindow(this);
											return true;
										}
										return false;
									}
								};
								stationMarker.stationId = station.getString("station_id");
								if (stationActive) {
									activeOverlays.add(stationMarker);
								} else {
									inActiveOverlays.add(stationMarker);
								}

								stationOverlays.put(stationMarker.stationId, stationMarker);
							}

						}

					}
				}
				// Each line gets its main polyline 4 dp wide in the line colour, plus the second
				// polyline only when it has points.
				Polyline polyline = infoMap.addPolyline(polylineOptions);
				String color = line.getString("line_color");
				polyline.setColor(Color.parseColor("#" + color));
				polyline.setGeodesic(false);
				polyline.setWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics()));
				if (polylineOptionsGrey.getPoints().size() > 0) {
					polyline = infoMap.addPolyline(polylineOptionsGrey);
					polyline.setColor(Color.parseColor("#" + line.getString("line_color")));
					polyline.setGeodesic(false);
					polyline.setWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics()));
				}
			}
			// Inactive markers are added before active ones, so the active ones are drawn above
			// them.
			if (offlineEnabled) {
				mapView.getLayerManager().getLayers().addAll(inActiveOverlays);
				mapView.getLayerManager().getLayers().addAll(activeOverlays);
			}

			// Builder.build throws when no point was included, e.g. a route whose stations all
			// have zero coordinates; the catch then marks the redraw failed.
			if (!routeBoundsFit) {
				routeBoundsFit = true;
				final LatLngBounds activeBounds = activeBoundsBuilder.build();
				int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, getResources().getDisplayMetrics());
				final LatLngBounds wholeBounds = wholeBoundsBuilder.build();
				if (offlineEnabled) {
					// The mapsforge view is centred on the route bounds at the zoom that fits
					// them, and panning is limited to the bounds of the whole network.
					final BoundingBox mapsforgeBounds = new BoundingBox(activeBounds.southwest.latitude, activeBounds.southwest.longitude, activeBounds.northeast.latitude, activeBounds.northeast.longitude);
					final Dimension size = mapView.getModel().mapViewDimension.getDimension();
					mapView.getModel().mapViewPosition.setMapPosition(new MapPosition(mapsforgeBounds.getCenterPoint(), LatLongUtils.zoomForBounds(size, mapsforgeBounds, mapView.getModel().displayModel.getTileSize())));

					mapView.getModel().mapViewPosition.setMapLimit(new BoundingBox(wholeBounds.southwest.latitude, wholeBounds.southwest.longitude, wholeBounds.northeast.latitude, wholeBounds.northeast.longitude));
				}
				// The fit uses the root view's width and its height less twice the 35 dp padding;
				// finishing or cancelling re-arms the next fit and marks bounds as set.
				CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(activeBounds, rootView.getWidth(), rootView.getHeight() - padding * 2, padding);
				infoMap.animateCamera(cu, new GoogleMap.CancelableCallback(){

					@Override
					public void onFinish() {
						routeBoundsFit = false;
						boundsSet = true;
					}

					@Override
					public void onCancel() {
						routeBoundsFit = false;
						boundsSet = true;
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
			routeError = true;
			boundsSet = true;
		}
	}

	@Override
	public synchronized void onChange() {
		visibleBox = null;
		// Called on the map's drawing thread when the mapsforge frame buffer changes; it keeps the
		// offline info window centred above its station point, moved on the UI thread. It reads
		// stationInfoWindow with no null check, and initOnlineMap registers this observer only
		// after creating it.
		mapView.post(new Runnable() {
			@Override
			public void run() {
				if (stationInfoWindow.position!=null) {
					Point point = mapView.getMapViewProjection().toPixels(stationInfoWindow.position);
					int width = stationInfoWindow.contentLayout.getWidth();
					int height = stationInfoWindow.contentLayout.getHeight();
					// The bubble's bottom centre sits on the station pixel: with the point at
					// (400, 600) and content 300 by 125 px, the margins are left 250 and top 475.
					stationInfoWindow.bubbleParams.setMargins((int)point.x-width/2, (int)point.y-height, 0, 0);
					stationInfoWindow.setLayoutParams(stationInfoWindow.bubbleParams);
				}
			}
		});
	}

	@Override
	public boolean onMarkerClick(com.google.android.gms.maps.model.Marker marker) {
		// The zoom is truncated, so the camera also snaps to a whole level, e.g. 14.7 becomes 14.
		int z = (int) infoMap.getCameraPosition().zoom;
		double latitude = marker.getPosition().latitude;
		double longitude = marker.getPosition().longitude;
		// center north of the marker by an offset that shrinks as the zoom grows
		CameraUpdate update = CameraUpdateFactory.newLatLngZoom(new LatLng(latitude+90.0/Math.pow(2,z),longitude),z);
		// At zoom 14 the offset is 90/16384, about 0.0055 degrees north; each extra zoom level
		// halves it.
		infoMap.moveCamera(update);

		// After selecting, the window's buttons are relabelled and wired to the from and to
		// listeners; returning true stops the map's own marker handling.
		selectMarker(marker,false);
		((InfoWindowFragment)selectedMarker.getWindowFragment()).fromButton.setText(R.string.from);
		((InfoWindowFragment)selectedMarker.getWindowFragment()).toButton.setText(R.string.to);
		((InfoWindowFragment)selectedMarker.getWindowFragment()).fromButton.setOnClickListener(setFromClickListener);
		((InfoWindowFragment)selectedMarker.getWindowFragment()).toButton.setOnClickListener(setToClickListener);

		return true;
	}

	@Override
	public void onWindowShowStarted(InfoWindow infoWindow) {
	}

	@Override
	public void onWindowShown(InfoWindow infoWindow) {
	}

	@Override
	public void onWindowHideStarted(InfoWindow infoWindow) {
	}

	@Override
	public void onWindowHidden(InfoWindow infoWindow) {
	}

	/**
	 * Draws d2 over d1 into a new ARGB bitmap sized to d1's intrinsic size, both anchored at the
	 * top left, so any part of d2 beyond d1 is cut off. d1 needs a positive intrinsic width and
	 * height, or createBitmap throws.
	 */
	private Bitmap combineDrawables(Drawable d1, Drawable d2) {

		Bitmap.Config config;
		Canvas comboImage = new Canvas();

		Bitmap b;
		config = Bitmap.Config.ARGB_8888;
		b = Bitmap.createBitmap(d1.getIntrinsicWidth(),d1.getIntrinsicHeight(), config);

		comboImage.setBitmap(b);

		// Draw the first icon
		d1.setBounds(0, 0, d1.getIntrinsicWidth(), d1.getIntrinsicHeight());
		d1.draw(comboImage);

		// Now draw the second icon

		d2.setBounds(0, 0, d2.getIntrinsicWidth(), d2.getIntrinsicHeight());
		d2.draw(comboImage);

		return b;

	}

	/**
	 * Grant starts location updates; refusal defers the rationale dialog to the next "location"
	 * event.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode != REQUEST_LOCATION) {
			return;
		}

		if (PermissionUtils.isPermissionGranted(permissions, grantResults, Manifest.permission.ACCESS_FINE_LOCATION)) {
			startLocationUpdates();
		} else {
			pendingLocationDialog = true;
		}
	}

	/**
	 * Without permission it asks once through PermissionUtils. With it, GPS updates arrive at most
	 * every 60 s and 300 m, and the passive provider's last fix, possibly null, is pushed through
	 * onLocationChanged at once.
	 */
	private void startLocationUpdates() {
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) !=
				PackageManager.PERMISSION_GRANTED) {
			// Permission to access the location is missing. Request it once.
			if (!permissionRequested) {
				permissionRequested = true;
				PermissionUtils.requestPermission(getActivity(), REQUEST_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
						true);
			}
		} else {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60 * 1000, 300, this);
			app.location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
			onLocationChanged(app.location);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// A null location is still stored, so app.location can be null after this call; the
		// overlay and recentring run only for a real fix.
		app.location = location;
		if (locationOverlay!=null && location!=null) {
			locationOverlay.setPosition(location.getLatitude(),location.getLongitude(),location.getAccuracy());
			// autoCenter is never set true, so each fix recenters the offline map.
			if (mapView!=null && !autoCenter) {
				mapView.setCenter(new LatLong(location.getLatitude(),location.getLongitude()));
				autoCenter = false;
			}
		}
	}

	@Override
	public void onStatusChanged(String s, int i, Bundle bundle) {
	}

	@Override
	public void onProviderEnabled(String s) {
	}

	@Override
	public void onProviderDisabled(String s) {
	}

	/**
	 * Downloads one file in the background; args are the URL and the target file name in app
	 * storage, with progress as text percentages.
	 */
	class OfflineMapDownloader extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		/**
		 * Downloading file in background thread
		 */
		@Override
		protected String doInBackground(String... f_url) {
			// Streams into "<name>.1" in 1024-byte reads and renames it to the target only when
			// the byte count matches Content-Length or the length is unknown, so a partial
			// download never replaces the map. Errors are logged and the task still completes.
			int contentLength;
			HttpURLConnection connection1 = null;
			FileOutputStream out1 = null;
			InputStream stream = null;
			try {

				URL url = new URL(f_url[0]);
				connection1= (HttpURLConnection) url.openConnection();
				connection1.setRequestMethod("GET");
				connection1.setDoOutput(false);
				connection1.connect();

				int responseCode = connection1.getResponseCode();
				Log.d(TAG, "doInBackground: "+responseCode);

				contentLength = connection1.getContentLength();
				out1 = new FileOutputStream(new File(context.getFilesDir().getPath(), f_url[1]+".1"));

				stream = connection1.getInputStream();
				byte[] b = new byte[1024];
				int n = 0;
				long total = 0;
				while ((n = stream.read(b)) > 0) {
					total += n;
					// Percent is bytes so far times 100 over the total, e.g. 500000 of 2000000
					// gives 25.
					publishProgress(""+(int)(total*100/contentLength));
                    out1.write(b, 0, n);

                }
				out1.close();
				File fold = new File(context.getFilesDir().getPath(), f_url[1]+".1");
				File fnew = new File(context.getFilesDir().getPath(), f_url[1]);
				if (fold.exists() && (contentLength < 0 || total == contentLength)) fold.renameTo(fnew);

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (out1 != null) out1.close();
					if (stream != null) stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (connection1 != null) connection1.disconnect();
			}

			return null;
		}

		/**
		 * Updating progress bar
		 */
		@Override
		protected void onProgressUpdate(String... progress) {
			// Runs on the UI thread, sets the bar and forwards the value as "offlineprg.<n>".
			Log.d(TAG, progress[0]);
			downloadProgress.setProgress(Integer.parseInt(progress[0]));
			EventBus.getDefault().post(new NavigationEvent("offlineprg."+progress[0]));
		}

		/**
		 * After the download, hide the progress and switch to the offline map
		 **/
		@Override
		protected void onPostExecute(String result) {

			// Runs after success or failure alike. Resetting offlineEnabled before clicking the
			// offline button makes switchMapMode see a change and retry building the mapsforge
			// view from the new file.
			EventBus.getDefault().post(new NavigationEvent("offline-stop"));
			offlinePromptLayout.setVisibility(View.GONE);
			downloadProgress.setVisibility(View.GONE);
			rewardButton.setVisibility(View.VISIBLE);

			offlineEnabled = false;
			offlineButton.performClick();
		}
	}

	/**
	 * Hides the banner and the remove-ads button after purchase and relabels the reward button;
	 * exceptions are swallowed.
	 */
	void hideAds() {


		try {
			adContainer.setVisibility(View.GONE);
			rewardButton.setText(R.string.download_offline);
			removeAdsButton.setVisibility(View.GONE);
		} catch (Exception e) {

		}


	}

	/**
	 * Builds a mapsforge paint with the given colour, stroke width and style.
	 */
	private static Paint createPaint(int color, int strokeWidth, Style style) {
		Paint paint = AndroidGraphicFactory.INSTANCE.createPaint();
		paint.setColor(color);
		paint.setStrokeWidth(strokeWidth);
		paint.setStyle(style);
		return paint;
	}

	/**
	 * Builds the small panel mapsforge view only when offline.map exists and its length fits an
	 * int; a missing file has length 0 and returns at once. The view ignores clicks and its tile
	 * layer consumes taps and long presses.
	 */
	void initOfflineMap() {
		File mapsDir = new File(context.getFilesDir().getPath(), "offline.map");
		if (mapsDir.length() < 1 || mapsDir.length() > Integer.MAX_VALUE) return;
		AndroidGraphicFactory.createInstance(app);
		FrameLayout mapsLayout = rootView.findViewById(R.id.botmaps);
		mapsLayout.addView(offlineMapView = new MapView(getContext()));

		offlineMapView.setZoomLevelMin((byte) 8);
		try {
			offlineMapView.setClickable(false);
			offlineMapView.getMapScaleBar().setVisible(false);
			offlineMapView.setBuiltInZoomControls(false);
			TileCache tileCache = AndroidUtil.createTileCache(context, "mapcache", offlineMapView.getModel().displayModel.getTileSize(), 1f,
					offlineMapView.getModel().frameBufferModel.getOverdrawFactor());
			MapFile mapFile = new MapFile(mapsDir);
			offlineTileLayer = new TileRendererLayer(tileCache, mapFile,
					offlineMapView.getModel().mapViewPosition, AndroidGraphicFactory.INSTANCE) {
				@Override
				public boolean onTap(LatLong tapLatLong, Point layerXY, Point tapXY) {
					super.onTap(tapLatLong, layerXY, tapXY);
					return true;
				}
				@Override
				public boolean onLongPress(LatLong tapLatLong, org.mapsforge.core.model.Point layerXY, org.mapsforge.core.model.Point tapXY) {
					return true;
				}
			};

			offlineTileLayer.setXmlRenderTheme(InternalRenderTheme.DEFAULT);
			offlineMapView.getLayerManager().getLayers().add(offlineTileLayer);


		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the full-screen mapsforge view, its 300 by 125 dp station bubble and an Osmarender
	 * tile layer from offline.map. With no usable file it instead preloads a rewarded ad unless
	 * the download is already unlocked, posts "offline-show" and leaves mapView null. A tap on the
	 * map closes the bubble and the panel.
	 */
	void initOnlineMap() {
		File mapsDir = new File(context.getFilesDir().getPath(), "offline.map");
		if (mapsDir.length() < 1 || mapsDir.length() > Integer.MAX_VALUE) {
			// no downloaded map yet: offer the download
			if (!MyApplication.offlineAvailable) loadRewardedAd();
			EventBus.getDefault().post(new NavigationEvent("offline-show"));
			return;
		}
		AndroidGraphicFactory.createInstance(app);
		FrameLayout mapsLayout = rootView.findViewById(R.id.maps);
		mapsLayout.addView(mapView = new MapView(getContext()));

		mapView.setZoomLevelMin((byte) 8);
		mapView.getModel().frameBufferModel.addObserver(this);
		try {
			mapView.setClickable(true);
			mapView.getMapScaleBar().setVisible(false);
			mapView.setBuiltInZoomControls(false);
			stationInfoWindow = new RouteBubbleView(context);
			int bubbleWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, getResources().getDisplayMetrics());
			int bubbleHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 125, getResources().getDisplayMetrics());
			stationInfoWindow.bubbleParams = new FrameLayout.LayoutParams(bubbleWidth, bubbleHeight);
			mapsLayout.addView(stationInfoWindow, stationInfoWindow.bubbleParams);
			stationInfoWindow.setVisibility(View.GONE);
			mapLayer = new TileRendererLayer(AndroidUtil.createTileCache(context, "mapcache", mapView.getModel().displayModel.getTileSize(), 1f,
					mapView.getModel().frameBufferModel.getOverdrawFactor()), new MapFile(mapsDir),
					mapView.getModel().mapViewPosition, AndroidGraphicFactory.INSTANCE) {
				@Override
				public boolean onTap(LatLong tapLatLong, Point layerXY, Point tapXY) {
					super.onTap(tapLatLong, layerXY, tapXY);
					stationInfoWindow.setVisibility(View.GONE);
					slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
					selectedStation = null;
					return true;
				}

				@Override
				public boolean onLongPress(LatLong tapLatLong, org.mapsforge.core.model.Point layerXY, org.mapsforge.core.model.Point tapXY) {
					return true;
				}
			};

			mapLayer.setXmlRenderTheme(InternalRenderTheme.OSMARENDER);
			mapView.getLayerManager().getLayers().add(mapLayer);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns at once when the shared ads state is already initialised. Otherwise, when no offline
	 * map exists, it preloads a rewarded ad. The prompt is left hidden here; the "offline-loaded"
	 * and "offline-show" events show it later.
	 */
	void initOfflinePrompt() {
		try {
			if (AdsState.initialized.get()) return;

		} catch (Exception e) {

		}
		offlinePromptHidden = MyApplication.prefs.getBoolean("offline_prompt_hidden", false);
		if (!app.hasOfflineMap()) {
			loadRewardedAd();
		}
		if (!offlinePromptHidden && !app.hasOfflineMap()) {
			if (MyApplication.offlineAvailable) {
				offlinePromptLayout.setVisibility(View.VISIBLE);
			}
			loadRewardedAd();
		}
		offlinePromptLayout.setVisibility(View.GONE);
	}

	@Override
	public void onAttach(Context context) {

		super.onAttach(context);
		// Kept as a fallback context for loadRewardedAd when getContext returns null.
		this.appContext = context;
	}



	/**
	 * With ad removal bought, the download is unlocked and "offline-loaded" is posted right away.
	 * It returns while an ad is held, when ads are not allowed, or with no context. A load failure
	 * retries after 15 s; a loaded ad unlocks the download and posts "offline-loaded", and
	 * dismissing it clears rewardedAd so a new one can load.
	 */
	private void loadRewardedAd() {
		if (MyApplication.prefs.getBoolean("removeadspurchased", false)) {
			MyApplication.offlineAvailable = true;
			EventBus.getDefault().post(new NavigationEvent("offline-loaded"));
		}
		if (rewardedAd!=null || !AdsState.adsAllowed.get()) return;
		Context context = getContext();
		if (context==null) context = appContext;
		if (context==null) return;

		AdRequest adRequest = new AdRequest.Builder().build();

		String id = MyApplication.rewardId;
		if (id==null || id.length()==0) id = "YOUR_REWARDED_AD_UNIT_ID";
		RewardedAd.load(context,  id,
				adRequest, new RewardedAdLoadCallback() {
					@Override
					public void onAdFailedToLoad(LoadAdError adError) {
						// retry after a delay
						Log.d(TAG, adError.getMessage());
						rewardedAd = null;
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								loadRewardedAd();
							}
						}, 15000);
					}

					@Override
					public void onAdLoaded(RewardedAd ad) {
						rewardedAd = ad;
						Log.d(TAG, "Ad was loaded.");
						rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
							@Override
							public void onAdDismissedFullScreenContent() {

								Log.d(TAG, "Ad was dismissed.");
								rewardedAd = null;
							}

							@Override
							public void onAdFailedToShowFullScreenContent(AdError adError) {
								Log.d(TAG, "Ad failed to show.");
							}

							@Override
							public void onAdShowedFullScreenContent() {
								Log.d(TAG, "Ad was shown.");
							}
						});
						MyApplication.offlineAvailable = true;
						EventBus.getDefault().post(new NavigationEvent("offline-loaded"));
					}
				});
	}

	/**
	 * Shows the prompt with its progress bar instead of the reward button and downloads the map
	 * for app.metroId into "offline.map".
	 */
	void startOfflineDownload() {
		app.logOfflineEvent("download_map");
		offlinePromptLayout.setVisibility(View.VISIBLE);
		EventBus.getDefault().post(new NavigationEvent("offline-start"));
		downloadProgress.setVisibility(View.VISIBLE);
		rewardButton.setVisibility(View.GONE);
		new OfflineMapDownloader().execute("https://subway-maps.example/uploads/metro/offline/"+app.metroId+".map", "offline.map");
	}

	/**
	 * Pushes the prompt 130 dp down while route controls are shown, e.g. 260 px at density 2, or
	 * back to the top.
	 */
	private void setOfflinePromptOffset(boolean under) {
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) offlinePromptLayout.getLayoutParams();
		int top = under?130:0;
		top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, top, getResources().getDisplayMetrics());
		lp.setMargins(0, top, 0, 0);
	}

	/**
	 * Runs on the main thread; an action like "setFrom.12" splits on dots into a command and its
	 * argument. The checks are independent, so one action may match several; an argument of "0"
	 * for "openonmap", "setFrom" or "setTo" returns at once.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(NavigationEvent event) {
		String action = event.message;
		String[] args = action.split("\\.");
		if (action.equals("datachanged")) {
			slideDownView.notifyAdapters();
		}
		// With a route selected: hides the station window and panel, redraws after 500 ms, resets
		// the route view and shows the share and cancel buttons. Otherwise hides the route view
		// and buttons.
		if (action.equals("routeComplited")) {
			if (MyApplication.selectedIndex >= 0) {
				if (selectedMarker != null) {
					mapController.hide(selectedMarker, false);
					slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
					selectedStation = null;
				}
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (getActivity()!=null) getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								redrawRoute();
							}
						});
					}
				}, 500);
				slideDownView.resetToStart();
				shareButton.setVisibility(View.VISIBLE);
				cancelRouteButton.setVisibility(View.VISIBLE);
				setOfflinePromptOffset(true);
			} else {
				slideDownView.hide();
				shareButton.setVisibility(View.GONE);
				cancelRouteButton.setVisibility(View.GONE);
				setOfflinePromptOffset(false);
			}
		}
		if (action.equals("removeadspurchased")) {
			hideAds();
		}
		if (action.equals("offline-loaded")) {
			if (!offlinePromptHidden && !app.hasOfflineMap() && MyApplication.offlineAvailable) {
				offlinePromptLayout.setVisibility(View.VISIBLE);
			}
		}
		if (action.equals("showMapOffline")) {
			offlineButton.performClick();
		}
		// Shows the prompt only once the download is unlocked, and clears the hidden flag in
		// either case.
		if (action.equals("offline-show")) {
			if (MyApplication.offlineAvailable) {
				offlinePromptLayout.setVisibility(View.VISIBLE);
				if (MyApplication.prefs.getBoolean("removeadspurchased",false)) {
					rewardButton.setText(R.string.download_offline);
				}
			}
			offlinePromptHidden = false;
		}
		// Cancelling hides the prompt and persists that choice.
		if (action.equals("offline-cancel")) {
			offlinePromptLayout.setVisibility(View.GONE);
			offlinePromptHidden = true;
			MyApplication.prefsEditor.putBoolean("offline_prompt_hidden",offlinePromptHidden);
			MyApplication.prefsEditor.commit();
		}
		// Buyers of ad removal download straight away; others download after the reward is earned,
		// or at once when no ad is loaded.
		if (action.equals("offline-watch")) {
			app.logOfflineEvent("watch_video");
			if (MyApplication.prefs.getBoolean("removeadspurchased",false)) {
				startOfflineDownload();
			} else {
				if (rewardedAd != null) {
					rewardedAd.show(getActivity(),new OnUserEarnedRewardListener() {
						@Override
						public void onUserEarnedReward(RewardItem rewardItem) {
							Log.d(TAG, "The user earned the reward.");
							startOfflineDownload();
						}
					});
				} else {
					startOfflineDownload();
				}
			}
		}
		if (action.equals("cancelRoute")) redrawRoute();
		if (action.equals("softCancelRoute")) redrawRoute();
		if (action.equals("resetRoute")) slideDownView.resetPages();
		if (action.equals("closeHandle")) slideDownView.collapse();
		if (action.equals("slidedown")) {
			slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
			selectedStation = null;
		}
		if (action.equals("location")) {
			startLocationUpdates();
			if (pendingLocationDialog) {
				showInfoDialog();

				pendingLocationDialog = false;
			}
		}

		// "routePage.<n>" selects route variant page n and redraws.
		if (args[0].equals("routePage")) {
			int page = Integer.parseInt(args[1]);
			slideDownView.selectPage(page, false);
			redrawRoute();
		}
		if (args[0].equals("openonmap")) {
			String stationId = "";
			try {
				if (args[1].equals("0")) return;
				stationId = args[1];
				// The wait is longer before the first bounds fit, since markers may not exist
				// until a redraw has run.
				new Handler().postDelayed(new OpenOnMapRunnable(this, stationId), !boundsSet ? 2500 : 500);
			} catch (Exception e) {

			}
		}
		// Shows the chosen origin on both maps with its buttons hidden; any failure, e.g. no
		// marker for the id, is silently ignored.
		if (args[0].equals("setFrom")) {
			try {
				if (args[1].equals("0")) return;
				showStation(MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(args[1]).getString("station_id"));
				selectMarker((com.google.android.gms.maps.model.Marker) markersById.get(args[1]), false);
				((InfoWindowFragment)selectedMarker.getWindowFragment()).hideButtons();
				StationMarker stationMarker = (StationMarker) stationOverlays.get(args[1]);
				showStationWindow(stationMarker);
				stationInfoWindow.hideButtons();
			} catch (Exception e) {

			}
		}
		if (args[0].equals("setTo")) {
			try {
				if (args[1].equals("0")) return;
				showStation(MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(args[1]).getString("station_id"));
				selectMarker((com.google.android.gms.maps.model.Marker) markersById.get(args[1]), false);
				((InfoWindowFragment)selectedMarker.getWindowFragment()).hideButtons();
				StationMarker stationMarker = (StationMarker) stationOverlays.get(args[1]);
				showStationWindow(stationMarker);
				stationInfoWindow.hideButtons();
			} catch (Exception e) {

			}
		}
		// "locationPermission.1" starts updates; any other value defers the rationale dialog.
		if (args[0].equals("locationPermission")) {
			if (args[1].equals("1")) {
				startLocationUpdates();
			} else {
				pendingLocationDialog = true;
			}
		}
	}

	/** show the station window over the offline map */
	final void showStationWindow(StationMarker marker) {
		// Needs the mapsforge view, so it returns while the bubble is null. It fills the bubble
		// for the marker's station, animates the map there, places the bubble over the station
		// pixel and ends in showStation.
		if(stationInfoWindow==null) return;
		try {
			stationInfoWindow.fromButton.setText(R.string.from);
			stationInfoWindow.toButton.setText(R.string.to);
			stationInfoWindow.fromButton.setOnClickListener(setFromClickListener);
			stationInfoWindow.toButton.setOnClickListener(setToClickListener);
			new InfoWindow.MarkerSpecification(0, 50);

			pickedStationId = marker.stationId;
			JSONObject station = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(pickedStationId);

			if (!app.isEnglish() && station.getString("station_name_en").length() > 0) {
				String subtitle = station.getString("station_name_en").replace("/|", "/").replace("|", " ");
				stationInfoWindow.setSubtitle(subtitle);
			} else {
				stationInfoWindow.setSubtitle(null);
			}
			stationInfoWindow.setTitle(app.getDisplayString(station, "station_name"));

			double lat = station.getDouble("lat");
			double lng = station.getDouble("lon");
			mapView.getModel().mapViewPosition.animateTo(new LatLong(lat, lng));
			double distance = 0;
			if (lat != 0 && lng != 0) {
				if (app.location != null) {
					Location sl = new Location("");
					sl.setLatitude(lat);
					sl.setLongitude(lng);
					distance = sl.distanceTo(app.location);
				}
			}
			if (station.getInt("d") == 1) {
				stationInfoWindow.hideButtons();
				stationInfoWindow.setSubtitle(app.getLocalizedString(station, "d_msg"));
			} else {
				stationInfoWindow.showButtons();
			}
			// position is stored so onChange keeps the bubble on the station as the map moves.
			stationInfoWindow.position = new LatLong(lat, lng);
			Point point = mapView.getMapViewProjection().toPixels(stationInfoWindow.position);
			int width = stationInfoWindow.contentLayout.getWidth();
			int height = stationInfoWindow.contentLayout.getHeight();
			stationInfoWindow.bubbleParams.setMargins((int) point.x - width / 2, (int) point.y - height, 0, 0);
			stationInfoWindow.setLayoutParams(stationInfoWindow.bubbleParams);
			stationInfoWindow.animateIn();
			showStation(station.getString("station_id"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Acts only when the requested mode differs from the applied one. Offline builds the mapsforge
	 * view if needed and hides the main map; with no map file offlineEnabled falls back to false.
	 * A redraw follows 700 ms later. It returns the requested mode, which may be true even when
	 * the online map still shows.
	 */
	boolean switchMapMode() {
		if (offlineMode!=offlineEnabled) {
			offlineEnabled = offlineMode;
			if (offlineMode) {
				if (mapView==null) initOnlineMap();
				// Without a downloaded map the online map stays shown, and a later switch tries
				// again.
				if (mapView==null) offlineEnabled = false;
				else mapInfoFragment.getView().setVisibility(View.GONE);
				if (mapView!=null) mapView.setVisibility(View.VISIBLE);
			} else {
				mapInfoFragment.getView().setVisibility(View.VISIBLE);
				if (mapView!=null) mapView.setVisibility(View.GONE);
			}
			if (stationInfoWindow!=null) stationInfoWindow.setVisibility(View.GONE);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (getActivity()!=null) getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							redrawRoute();
						}
					});
				}
			}, 700);
		}
		return offlineMode;
	}

	/**
	 * Clears all three buttons to their inactive look and marks the one for mapLayerType. The
	 * offline choice leaves the main map's type unchanged. switchMapMode then applies the
	 * resulting offlineMode.
	 */
	void updateMapTypeButtons() {
		try {
			if (mapLayerType >= 3) mapLayerType = 0;
			mapButton.setBackgroundResource(R.drawable.button_semi_left);
			satelliteButton.setBackgroundResource(R.drawable.button_semi_middle);
			offlineButton.setBackgroundResource(R.drawable.button_semi_right);
			mapButton.setTextColor(Color.parseColor("#ffffff"));
			satelliteButton.setTextColor(Color.parseColor("#ffffff"));
			offlineButton.setTextColor(Color.parseColor("#ffffff"));

			// 1 - normal map, 4 - hybrid (satellite) map
			switch (mapLayerType) {
				case 0:
					if (infoMap != null)
						infoMap.setMapType(1);
					offlineMode = false;
					mapButton.setBackgroundResource(R.drawable.button_semi_left_active);
					break;
				case 1:
					if (infoMap != null)
						infoMap.setMapType(4);
					offlineMode = false;
					satelliteButton.setBackgroundResource(R.drawable.button_semi_middle_active);
					break;
				case 2:
					offlineMode = true;
					offlineButton.setBackgroundResource(R.drawable.button_semi_right_active);
					break;
			}
			switchMapMode();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
