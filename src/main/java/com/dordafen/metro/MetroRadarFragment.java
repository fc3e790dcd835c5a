/*
 * Shows nearby metro stations as floating bubbles over a live camera image, placed by compass
 * bearing and by distance. startRadar builds the views and station markers once through initViews,
 * starts the orientation sensor, and through enablePermissions starts GPS updates and the camera
 * preview. Each location fix goes to updateDistances, which recomputes every marker's bearing and
 * distance and then calls updateMarkers. Each orientation reading stores a heading and also calls
 * updateMarkers, which places the bubbles on screen. application.location, the stations list and
 * azimuth are shared by these paths, and tapping a bubble posts navigation events and stops the
 * sensor, GPS and camera.
 */
package com.dordafen.metro;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.GeomagneticField;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;

import com.dordafen.metro.kyiv.R;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import listener.OrientationListener;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;
import sensorfusion.OrientationSensor;

public class MetroRadarFragment extends Fragment implements OrientationListener, LocationListener
{
    /**
     * Tag used for this class's debug log output.
     */
    static String logTag = "app";

    Context context;
    public MyApplication application;
    protected LocationManager locationManager;
    OrientationSensor orientationSensor;
    /**
     * Bubble size in pixels, converted in initViews from 300 by 65 dp so markers look the same on
     * every screen density.
     */
    int markerWidth, markerHeight;
    DisplayMetrics displayMetrics;
    /**
     * Filled from the display metrics in initViews; screenWidth sizes the per-column arrays and
     * turns degrees into pixels.
     */
    float screenWidth, screenHeight;
    RadarView radarView;
    FrameLayout markersLayout;
    FrameLayout overlayLayout;
    LinearLayout displayLayout;
    FrameLayout frame;
    CameraPreview cameraPreview;

    TextView notInRangeView;

    SeekBar distanceSeekBar;
    TextView kmText;
    // CONFIG
    private final boolean isLocked = false;
    boolean debugLocation = false;
    /**
     * Set by initViews and cleared in onStop, so the next startRadar after a stop builds the views
     * and markers again.
     */
    boolean isStarted = false;
    // RUNTIME
    public Double azimuth = 0.0;
    /**
     * Stops requestPermissions from being called again until 30 seconds have passed since the last
     * request.
     */
    boolean permissionRequestPending = false;

    /**
     * RouteBubbleView markers, null until loadStations runs; updateDistances keeps them sorted
     * nearest first.
     */
    public ArrayList stations = null;

    /**
     * Degrees of the scene that the screen width covers; zero means it has not yet been read from
     * the camera.
     */
    public float horizontalViewAngle = 0;

    /**
     * One entry per pixel column, sized on first use and reset at the start of every updateMarkers
     * pass.
     */
    int markerSlots[] = null;
    int markerFlags[] = null;
    /**
     * Time of the last layout pass, used to throttle updateMarkers.
     */
    long lastUpdateMillis = 0;

    /**
     * Starts GPS and the camera when both permissions are granted; otherwise asks only for the
     * missing ones.
     */
    private void enablePermissions()
    {
        boolean hasFineLocation = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean hasCamera = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;

        if (hasFineLocation && hasCamera)
        {
            try
            {
                this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 10, this);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            // The passive provider's last fix may be null; onLocationChanged then stores null, and
            // updateDistances shows the not-in-range view.
            application.location = this.locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            onLocationChanged(application.location);

            try
            {
                // Adds the preview only once; stopLocationUpdates sets it back to null so a later
                // call adds a new one. The new preview is drawn on top, so the overlay and markers
                // must be raised above it again.
                if (this.cameraPreview == null)
                {
                    this.cameraPreview = new CameraPreview(getActivity().getBaseContext());
                    this.frame.addView(this.cameraPreview);
                    this.frame.bringChildToFront(this.overlayLayout);
                    this.frame.bringChildToFront(this.markersLayout);
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

        }
        else
        {
            HashSet<String> set = new HashSet<>();
            // Request codes are 1 for location only, 2 for camera only and 3 for both. When both
            // are missing the camera branch sets 2, and the check below restores 3.
            int requestCode = 3;

            if (!hasFineLocation)
            {
                set.add(Manifest.permission.ACCESS_FINE_LOCATION);
                requestCode = 1;
            }

            if (!hasCamera)
            {
                set.add(Manifest.permission.CAMERA);
                requestCode = 2;
            }

            if (!hasFineLocation && !hasCamera)
                requestCode = 3;

            Log.d(MetroRadarFragment.logTag, "enablePermissions: " + set.toArray(new String[ set.size() ]));

            if (!this.permissionRequestPending)
            {
                ActivityCompat.requestPermissions(getActivity(), set.toArray(new String[ set.size() ]), requestCode);

                this.permissionRequestPending = true;
                // allow a new permission request after 30 seconds
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        MetroRadarFragment.this.permissionRequestPending = false;

                    }
                }, 30000);
            }
        }


    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_main_ar, container, false);
        return view;
    }


    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Returns early until there is a location, a camera and the station markers, and, outside
     * debug mode, a working orientation sensor.
     */
    public void updateMarkers()
    {
        long now = 0;
        if (application.location == null)
            return;

        if (cameraPreview == null || cameraPreview.camera == null)
            return;

        if (!this.orientationSensor.isAvailable())
        {
            notInRangeView.setText(R.string.ar_not_supported);
            notInRangeView.setVisibility(View.VISIBLE);

            if (!debugLocation)
                return;
        }

        if (stations == null)
            return;

        now = System.currentTimeMillis();
        // A pass less than 16 ms after the previous one is dropped.
        if (now - lastUpdateMillis < 16)    // limit to about 60 updates per second
            return;

        lastUpdateMillis = now;

        // estimate horizontal view angle
        if (horizontalViewAngle == 0)
            horizontalViewAngle = cameraPreview.camera.getParameters().getHorizontalViewAngle();

        // Pixels per degree. For example, 1080 px over 60 degrees gives 18, so a station 10
        // degrees right of the heading lands at x = 540 + 180 = 720.
        float ratio = screenWidth / horizontalViewAngle;
        float markerAnchorY = 0;

        // Distance zero maps to this bottom baseline, and the full slider range maps to y = 0 at
        // the top.
        float anchorY = displayLayout.getHeight() - markerHeight;

        if (markerSlots == null)
            markerSlots = new int[ (int) this.screenWidth ];
        if (markerFlags == null)
            markerFlags = new int[ (int) this.screenWidth ];

        Arrays.fill(markerSlots, 0);
        Arrays.fill(markerFlags, 1);

        for (RouteBubbleView markerView : (ArrayList<RouteBubbleView>)this.stations)
        {
            // Slider progress times 100 is the range in metres; anchorY holds the station's
            // distance in metres from updateDistances.
            if (markerView.anchorY > this.distanceSeekBar.getProgress() * 100)
            {
                markerView.setVisibility(View.GONE);
                continue;
            }

            markerView.setVisibility(View.VISIBLE);

            int iconHalfWidth = markerView.bubble.getWidth() / 2;

            // Relative bearing folded into -180..180. For example, a station at 10 degrees seen
            // with heading 350 gives -340, then +20, so 20 degrees to the right.
            float markerAnchorX = (float)(markerView.anchorX - azimuth);
            if (markerAnchorX < 0)
                markerAnchorX += 360;

            if (markerAnchorX > 180)
                markerAnchorX -= 360;

            int marginMarker = (int)(this.screenWidth / 2 + markerAnchorX * ratio);

            // Example: baseline 1000 px, range 2000 m and a station at 500 m give y = 1000 - 500 *
            // 1000 / 2000 = 750.
            markerAnchorY = anchorY - markerView.anchorY * anchorY / (this.distanceSeekBar.getProgress() * 100);

            // The left margin subtracts half the bubble width so the bubble is centred on the
            // computed x.
            markerView.bubbleParams.setMargins(marginMarker - iconHalfWidth, (int)markerAnchorY, 0, 0);
            markerView.setLayoutParams(markerView.bubbleParams);
        }

        // The radar view reads this fragment through radarData, so it is redrawn after each layout
        // pass.
        this.radarView.invalidate();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Registration is paired with unregister in onStop, so onMessageEvent only receives events
        // while the fragment is started.
        EventBus.getDefault().register(this);
    }

    public MetroRadarFragment()
    {

    }

    /**
     * Recomputes each marker's bearing and distance from the current fix, decides whether any
     * station is in range, stacks the markers and then lays them out.
     */
    public void updateDistances()
    {
        // Larger than any real distance; with an empty station list it stays, and the not-in-range
        // view is shown.
        float minDistance = 999999;


        if (!this.orientationSensor.isAvailable())
        {
            notInRangeView.setText(R.string.ar_not_supported);
            notInRangeView.setVisibility(View.VISIBLE);

            if (!debugLocation)
                return;
        }


        if (application.location == null)
        {
            notInRangeView.setVisibility(View.VISIBLE);
            return;
        }

        // Debug mode overwrites the fix with MyApplication's coordinates, which loadStations sets
        // to the first station's position.
        if (debugLocation)
        {
            // DEBUG
            application.location.setLatitude(MyApplication.latitude);
            application.location.setLongitude(MyApplication.longitude);
        }

        if (stations == null)
            return;

        for (RouteBubbleView markerView : (ArrayList<RouteBubbleView>)this.stations)
        {
            // bearingTo gives -180..180; shifting it to 0..360 matches the range of the heading.
            markerView.anchorX = application.location.bearingTo(markerView.location);
            if (markerView.anchorX < 0)
                markerView.anchorX += 360;

            markerView.anchorY = application.location.distanceTo(markerView.location);


            if (minDistance > markerView.anchorY)
                minDistance = markerView.anchorY;

            markerView.setKm(application.formatDistance(markerView.anchorY));
        }

        // Any station within 11 km hides the not-in-range message.
        if (minDistance < 11000)
            this.notInRangeView.setVisibility(View.GONE);
        else
            this.notInRangeView.setVisibility(View.VISIBLE);

        Collections.sort(stations, new Comparator<RouteBubbleView>()  {
            @Override
            public int compare(RouteBubbleView obj1, RouteBubbleView obj2) {
                return obj1.anchorY > obj2.anchorY ? 1 : obj1.anchorY < obj2.anchorY ? -1 : 0;
            }
        });

        // Each bringChildToFront puts a view on top, so going from farthest to nearest leaves the
        // nearest station drawn above the rest.
        for (int i = stations.size() - 1; i >= 0 ; i--)
            this.markersLayout.bringChildToFront(((ArrayList<RouteBubbleView>)this.stations).get(i));


        updateMarkers();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        EventBus.getDefault().unregister(this);
        isStarted = false;
    }

    /**
     * Builds the markers only once; later calls return while stations is non-null. A JSON error
     * stops the loop but keeps the markers added so far.
     */
    public void loadStations()
    {
        if (stations != null)
            return;

        stations = new ArrayList();

        try
        {
            Iterator<String> i = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").keys();
            JSONObject json;

            // One shared listener for all bubbles: the bubble's tag holds the station_id, which is
            // posted as open.<id> after showScheme.
            View.OnClickListener onClick = new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {

                    EventBus.getDefault().post(new NavigationEvent("showScheme"));
                    EventBus.getDefault().post(new NavigationEvent("open." + v.getTag()));
                    stopLocationUpdates();
                }
            };

            HashSet<String> locations = new HashSet();
            while (i.hasNext())
            {
                String key = i.next();
                json = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(key);

                if (json.getString("station_name").length() == 0)
                    continue;

                double stationLatitude = json.getDouble("lat");
                double stationLongitude;
                stationLongitude = json.getDouble("lon");

                // The first station read sets the debug coordinates when none are set.
                if (MyApplication.latitude == 0 && MyApplication.longitude == 0)
                {
                    MyApplication.latitude = stationLatitude;
                    MyApplication.longitude = stationLongitude;
                }

                if (stationLatitude == 0 || stationLongitude == 0)
                    continue;

                // Key built from the raw lat and lon text; when several stations share the same
                // text, the first one keeps the marker.
                String location = json.getString("lat") + "," + json.getString("lon");
                if (locations.contains(location))
                    continue;

                locations.add(location);

                RouteBubbleView marker = new RouteBubbleView(getContext());
                marker.setBg(0x80ffffff);

                marker.bubble.setTag(json.getString("station_id"));
                marker.location = new Location("");
                marker.location.setLatitude(stationLatitude);
                marker.location.setLongitude(stationLongitude);

                marker.setTitle(application.getDisplayString(json, "station_name"));

                // An English subtitle is shown only when the UI is not English and the name
                // exists; "/|" becomes "/" and any other "|" becomes a space, so "A|B" reads "A
                // B".
                if (application.isEnglish() || json.getString("station_name_en").length() == 0)
                    marker.setSubtitle(null);
                else
                    marker.setSubtitle(json.getString("station_name_en").replace("/|", "/").replace("|", " "));


                // Markers start hidden; updateMarkers shows only those within the slider range.
                marker.setVisibility(View.GONE);
                marker.hideButtons();
                marker.arrow.setVisibility(View.GONE);

                marker.bubbleParams = new FrameLayout.LayoutParams(markerWidth, markerHeight);
                marker.bubble.setClickable(true);
                marker.bubble.setOnClickListener(onClick);

                marker.setLayoutParams(marker.bubbleParams);


                stations.add(marker);
                markersLayout.addView(marker);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Needs getView to be non-null, so it must run after onCreateView; isStarted is set first.
     */
    public void initViews()
    {
        this.isStarted = true;
        View view = this.getView();

        this.application = (MyApplication) this.getContext().getApplicationContext();
        this.context = this.getContext();

        // Acquire a reference to the system Location Manager
        this.locationManager = (LocationManager) this.getActivity().getSystemService(Context.LOCATION_SERVICE);

        // Orientation sensor setup
        this.orientationSensor = new OrientationSensor(this.getContext().getApplicationContext(), this);
        this.orientationSensor.send(0.5, 10.0, 10.0);

        this.markerWidth =  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, getResources().getDisplayMetrics());
        this.markerHeight =  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65, getResources().getDisplayMetrics());

        this.notInRangeView = view.findViewById(R.id.notInRange);

        this.frame = view.findViewById(R.id.frame);
        this.overlayLayout = view.findViewById(R.id.overlay);
        this.radarView = view.findViewById(R.id.radar);
        this.radarView.radarData = this;
        this.radarView.setClickable(true);
        // Returns false so the touch still reaches the radar view's normal click handling.
        this.radarView.setOnTouchListener(new View.OnTouchListener() {
            long time = 0;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    time = System.currentTimeMillis();
                }
                else if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    // a press longer than 3 seconds toggles the debug location
                    if (System.currentTimeMillis() - time > 3000)
                    {
                        Log.d(MetroRadarFragment.logTag, "onTouch: longpress");
                        debugLocation = !debugLocation;
                        // Positions are recomputed at once, so the toggle takes effect without
                        // waiting for the next GPS fix.
                        updateDistances();

                        Toast.makeText(getActivity(), "Debug location", Toast.LENGTH_SHORT).show();

                    }
                }
                return false;
            }
        });
        this.displayLayout = view.findViewById(R.id.display);
        this.markersLayout = view.findViewById(R.id.markers);
        this.distanceSeekBar = view.findViewById(R.id.distanceChange);
        this.kmText = view.findViewById(R.id.km);


        this.distanceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b)
            {
                // Progress is in steps of 100 m; for example, 25 shows 2500 m and hides bubbles
                // beyond it.
                kmText.setText(application.formatDistance(distanceSeekBar.getProgress() * 100));
                updateDistances();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {

            }

        });


        this.displayMetrics = new DisplayMetrics();
        this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(this.displayMetrics);
        // Full display size in pixels, used as the width of the camera view.
        this.screenWidth = this.displayMetrics.widthPixels;
        this.screenHeight = this.displayMetrics.heightPixels;

        // Needs markerWidth, markerHeight and markersLayout, which are all set above.
        this.loadStations();

        this.frame.bringChildToFront(this.overlayLayout);
    }


    /**
     * Stops the sensor and GPS and removes the camera; updateMarkers then returns early until
     * enablePermissions adds a preview again.
     */
    public void stopLocationUpdates()
    {
        this.orientationSensor.stop();
        this.locationManager.removeUpdates(this);
        this.frame.removeView(this.cameraPreview);
        this.cameraPreview = null;
    }

    public void startRadar()
    {
        if (!isStarted)
            initViews();

        // The sensor starts before the permission check, so headings arrive even before GPS and
        // the camera are running.
        this.orientationSensor.start(SensorManager.SENSOR_DELAY_UI);

        enablePermissions();


    }

    @Override
    public void onOrientationChanged(Double azimuth, Double pitch, Double roll)
    {
        // Raw heading; it is corrected only when a fix exists, since the declination depends on
        // position.
        this.azimuth = azimuth;

        if (this.application.location != null)
        {
            GeomagneticField field = new GeomagneticField(
                    Double.valueOf(application.location.getLatitude()).floatValue(),
                    Double.valueOf(application.location.getLongitude()).floatValue(),
                    Double.valueOf(application.location.getAltitude()).floatValue(),
                    System.currentTimeMillis()
            );

            // Example: a magnetic heading of 355 with +8 declination gives 363, and the modulo
            // brings it back to 3.
            this.azimuth += field.getDeclination(); // converts magnetic north into true north
            this.azimuth = this.azimuth % 360;
        }

        updateMarkers();
    }


    @Override
    public void onLocationChanged(Location location)
    {
        // May be null when it is called from enablePermissions with no last known fix.
        application.location = location;
        updateDistances();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) { }

    @Override
    public void onProviderEnabled(String provider) { }

    @Override
    public void onProviderDisabled(String provider) { }



    /**
     * Event Bus
     * @param event received event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NavigationEvent event)
    {
        // Delivered on the main thread while the fragment is registered; a message such as open.12
        // is split at each dot into its parts.
        String eventTitle = event.message;
        String[] eventTitleParts = eventTitle.split("\\.");

    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getArguments();
    }
}
