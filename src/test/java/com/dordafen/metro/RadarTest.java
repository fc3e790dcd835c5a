/*
 * Runs the radar tab of the launched app under Robolectric, with simulated sensors, GPS fixes, a
 * camera and looper time, and checks where the radar places station markers and what it draws. The
 * helpers build up device state: compassAndPermissions registers an accelerometer and a
 * magnetometer and grants both permissions, face sends one field and gravity pair, at posts a fix
 * past the 10 s limit, and afterAFrame lets a redraw happen. enterRadar then taps the tab and
 * wires the preview surface, and marker and centreX read a marker back. The first and third tests
 * call compassAndPermissions before launching, while the permission test skips it. The last two
 * tests drive OrientationSensor directly, without the app.
 */
package com.dordafen.metro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.dordafen.metro.kyiv.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.qozix.tileview.widgets.ZoomPanLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;

import sensorfusion.OrientationSensor;

/** The radar places nearby stations by bearing and distance from location, camera and compass. */
@RunWith(RobolectricTestRunner.class)
public class RadarTest {
    Application app = RuntimeEnvironment.getApplication();
    SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    /**
     * ShadowSensor.newInstance only creates the sensor objects; the manager does not offer them
     * until compassAndPermissions adds them.
     */
    Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
    /**
     * assertArrayEquals is order-sensitive, so the permission test expects the request to list
     * location first, then camera.
     */
    String[] both = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA};

    /** A device with a compass (no gyroscope) whose user has allowed location and camera. */
    void compassAndPermissions() {
        // A gyroscope is never added, which matches the device the overview of
        // compassAndPermissions describes.
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(magnetometer);
        shadowOf(app).grantPermissions(both);
    }

    /** The device held upright, its camera facing the heading (radians from magnetic north). */
    void face(double heading) {
        // With gravity along +y (upright), the horizontal field lies in x and z and always has
        // magnitude 20, and y = -40 is the downward vertical part. For heading 0 the field is (0,
        // -40, -20), pointing along -z where the camera looks; for face(PI/2) it is (-20, -40,
        // about 0), so north is to the device's left and the camera faces east.
        float[] field = {(float) (-20 * Math.sin(heading)), -40, (float) (-20 * Math.cos(heading))};
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetometer).setValues(field).build(), magnetometer);
        // Gravity (0, 9.81, 0) is the same for every heading, so only the field decides the
        // direction that results.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {0, 9.81f, 0}).build(), accelerometer);
    }

    /** A GPS fix; the radar takes one at most every 10 s. */
    void at(double lat, double lon) {
        // Advancing the looper 10 s first keeps this fix from falling inside the interval after
        // the previous one.
        Screens.run(10000);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lon);
        // Time and elapsed-realtime nanos are set to now, so the fix carries a current age.
        here.setTime(System.currentTimeMillis());
        here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(here);
        Screens.run(100);
    }

    /** The radar redraws its markers at most every 16 ms of the wall clock. */
    static void afterAFrame() throws InterruptedException {
        // Both clocks move: 20 ms of real sleep clears the 16 ms wall-clock limit, and 20 ms of
        // looper time lets the posted redraw run.
        Thread.sleep(20);
        Screens.run(20);
    }

    /**
     * Searches depth-first through fragments and their child managers; it returns the first
     * MetroRadarFragment, or null if none is attached.
     */
    static MetroRadarFragment find(FragmentManager fragments) {
        for (Fragment f : fragments.getFragments()) {
            MetroRadarFragment radar = f instanceof MetroRadarFragment ? (MetroRadarFragment) f : find(f.getChildFragmentManager());
            if (radar != null) return radar;
        }
        return null;
    }

    /** Taps the radar tab; the camera reports a 60° view and the window gives the preview its surface. */
    MetroRadarFragment enterRadar(MainIntroActivity activity) {
        activity.findViewById(R.id.navigation_notifications).performClick();
        Screens.run(500);
        MetroRadarFragment radar = find(activity.getSupportFragmentManager());
        // cameraPreview stays null while camera permission is missing (the permission test asserts
        // this), so the null check keeps enterRadar usable before permissions are granted.
        if (radar.cameraPreview != null) {
            // The 60° set here is the view angle behind the marker assertions, which spread 60°
            // over 320 px.
            radar.cameraPreview.camera.getParameters().set("horizontal-view-angle", "60");
            // Each registered callback gets surfaceCreated by hand on the fake holder; after this
            // the first test expects the camera to be previewing.
            for (SurfaceHolder.Callback callback : shadowOf(radar.cameraPreview).getFakeSurfaceHolder().getCallbacks())
                callback.surfaceCreated(radar.cameraPreview.getHolder());
        }
        return radar;
    }

    /**
     * Matches a marker by its bubble tag, which holds the station id; returns null when no marker
     * has that id.
     */
    static RouteBubbleView marker(MetroRadarFragment radar, String id) {
        for (Object marker : radar.stations)
            if (id.equals(((RouteBubbleView) marker).bubble.getTag())) return (RouteBubbleView) marker;
        return null;
    }

    static float centreX(RouteBubbleView marker) {
        // Left margin plus half the bubble width gives the marker's centre in pixels, the point
        // the tests compare with 160 + angle × 320 / 60.
        return marker.bubbleParams.leftMargin + marker.bubble.getWidth() / 2f;
    }

    /**
     * Native graphics mode makes radarView.draw produce real pixels for the colour checks below.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void facingEastShowsNearStationsAndATapOpensTheScheme() throws Exception {
        compassAndPermissions();
        MainIntroActivity activity = Screens.launch(true);
        ZoomPanLayout scheme = (ZoomPanLayout) Screens.find(activity.getWindow().getDecorView(), MetroMapView.class).getParent();
        // At scale 1, station x_p and y_p equal scroll coordinates, which the check after the tap
        // relies on.
        scheme.setScale(1);
        MetroRadarFragment radar = enterRadar(activity);
        Camera camera = radar.cameraPreview.camera;
        assertTrue(shadowOf(camera).isPreviewing());
        // 17 named stations, each at its own position (the two unnamed entries get none).
        assertEquals(17, radar.stations.size());

        at(49.209, 32.58);
        face(Math.PI / 2);
        // The compass heading is 90° magnetic, so the radar's azimuth is expected as true bearing:
        // 90 plus the local declination at this place and time.
        double east = 90 + new GeomagneticField(49.209f, 32.58f, 0f, System.currentTimeMillis()).getDeclination();
        // Waits up to 200 frames (about 4 s of sleep) for the azimuth to settle within 0.6°.
        for (int i = 0; i < 200 && Math.abs(radar.azimuth - east) > 0.6; i++) afterAFrame();
        assertEquals(east, radar.azimuth, 0.6);

        // 103 lies 459 m due east: near the middle (60° over 320 px), lower than 203 at 759 m.
        RouteBubbleView near = marker(radar, "103");
        assertEquals(View.VISIBLE, near.getVisibility());
        assertEquals("0.46 km", near.kmView.getText().toString());
        // 160 is the middle of 320 px, and each degree is 320 / 60 ≈ 5.33 px. If 103's anchorX is
        // 2° past the azimuth, the centre is expected at 160 + 10.67 ≈ 170.7, within 12 px.
        assertEquals(160 + (near.anchorX - east) * 320 / 60, centreX(near), 12);
        // A smaller topMargin places 203's marker higher on screen than 103's.
        assertTrue(marker(radar, "203").bubbleParams.topMargin < near.bubbleParams.topMargin);
        assertEquals(View.GONE, marker(radar, "102").getVisibility());
        assertEquals(View.GONE, radar.notInRangeView.getVisibility());

        // The radar view: the view cone points east, 103 is a white dot on it.
        Bitmap picture = Bitmap.createBitmap(radar.radarView.getWidth(), radar.radarView.getWidth(), Bitmap.Config.ARGB_8888);
        radar.radarView.draw(new Canvas(picture));
        int half = picture.getWidth() / 2;
        // The pixels a quarter-width right and left of centre, 5 px below the centre row, must
        // differ, since the east side lies inside the cone and the west side does not.
        assertNotEquals(picture.getPixel(half + half / 2, half + 5), picture.getPixel(half - half / 2, half + 5));
        // 103 lies due east, so its dot sits on the centre row at half + anchorY × half / 1000;
        // with a 200 px view and anchorY 459 that is 100 + 46 = 146.
        assertEquals(0xFFFFFFFF, picture.getPixel(half + Math.round(near.anchorY * half / 1000), half));

        near.bubble.performClick();
        Screens.run(1000);
        BottomNavigationView tabs = activity.findViewById(R.id.navigation);
        assertEquals(R.id.navigation_home, tabs.getSelectedItemId());
        JSONObject station = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject("103");
        // At scale 1, scroll plus half the layout size is the point at the screen's centre, which
        // must land on 103 within 1 px.
        assertEquals(station.getInt("x_p"), scheme.getScrollX() + scheme.getWidth() / 2, 1);
        assertEquals(station.getInt("y_p"), scheme.getScrollY() + scheme.getHeight() / 2, 1);
        // Leaving the tab stops the compass, location updates and the camera.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void missingPermissionsAreAskedAndTheAnswerStartsTheRadar() {
        // Builds the controller itself rather than calling Screens.launch, so the test can pause
        // and resume the activity.
        MainIntroActivity.skipIntro = true;
        ActivityController<MainIntroActivity> controller = Robolectric.buildActivity(MainIntroActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        Screens.run(1000);
        MetroRadarFragment radar = enterRadar(controller.get());
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        // Request code 3 is the one the result is sent back with below.
        assertEquals(3, request.requestCode);
        assertArrayEquals(both, request.requestedPermissions);
        assertNull(radar.cameraPreview);

        // The dialog pauses the app; the user allows both, and the app resumes on the radar.
        controller.pause();
        shadowOf(app).grantPermissions(both);
        // A result of 0 is PackageManager.PERMISSION_GRANTED for each permission.
        controller.get().onRequestPermissionsResult(3, both, new int[] {0, 0});
        controller.resume();
        Screens.run(500);
        // The radar fragment is itself the listener for location updates.
        assertTrue(shadowOf(locations).getLocationUpdateListeners().contains(radar));
        assertTrue(radar.cameraPreview.camera != null);
        // This device has no compass.
        assertEquals(View.VISIBLE, radar.notInRangeView.getVisibility());
        assertEquals(app.getString(R.string.ar_not_supported), radar.notInRangeView.getText().toString());
        // Leaves the radar tab before the test ends; the first test shows this stops the sensors,
        // location updates and camera.
        controller.get().findViewById(R.id.navigation_home).performClick();
    }

    @Test
    public void markersHideBeyondTheRangeAndFoldAcrossNorth() throws Exception {
        compassAndPermissions();
        MainIntroActivity activity = Screens.launch(true);
        MetroRadarFragment radar = enterRadar(activity);
        // 201 lies 2.3 km away at a bearing of 19°: shown at the 2.5 km range, 105 at 2.9 km not.
        at(49.209, 32.58);
        RouteBubbleView station = marker(radar, "201");
        afterAFrame();
        // Progress counts tenths of a kilometre: 25 gives 2.5 km, which keeps 201 at 2.3 km and
        // hides 105 at 2.9 km.
        radar.distanceSeekBar.setProgress(25);
        assertEquals("2.5 km", radar.kmText.getText().toString());
        assertEquals(View.VISIBLE, station.getVisibility());
        assertEquals(View.GONE, marker(radar, "105").getVisibility());

        // Facing just west of north the station is right of the middle, facing north-east left of it.
        radar.onOrientationChanged(350.0, 0.0, 0.0);
        afterAFrame();
        radar.updateMarkers();
        assertTrue(radar.azimuth > 350);
        // Across north the bearing is folded by +360. With anchorX about 19 and azimuth about 350,
        // the offset is 29°, giving 160 + 29 × 5.33 ≈ 315, right of the middle.
        assertEquals(160 + (station.anchorX + 360 - radar.azimuth) * 320 / 60, centreX(station), 1);
        radar.onOrientationChanged(40.0, 0.0, 0.0);
        afterAFrame();
        radar.updateMarkers();
        // Facing about 40°, the offset is 19 − 40 = −21°, giving about 160 − 112 = 48, left of the
        // middle.
        assertEquals(160 + (station.anchorX - radar.azimuth) * 320 / 60, centreX(station), 1);

        // 20 km north of the city no station is within 11 km.
        assertEquals(View.GONE, radar.notInRangeView.getVisibility());
        // 0.191° of latitude further north is about 21 km.
        at(49.4, 32.58);
        assertEquals(View.VISIBLE, radar.notInRangeView.getVisibility());
        assertEquals(app.getString(R.string.no_station_in_range), radar.notInRangeView.getText().toString());
        activity.findViewById(R.id.navigation_home).performClick();
    }

    @Test
    public void orientationTurnsPastSouthInDegreesWithoutSwingingNorth() throws Exception {
        compassAndPermissions();
        List<Double> azimuths = new ArrayList<>();
        // The callback only records each azimuth it is given.
        OrientationSensor sensor = new OrientationSensor(app, (azimuth, pitch, roll) -> azimuths.add(azimuth));
        // The first value, 0.5, is the minimum azimuth step that the loop at the end checks for.
        sensor.send(0.5, 10.0, 10.0);
        sensor.start(3);
        // A heading of −3 rad is 2π − 3 ≈ 3.283 rad ≈ 188.1°, and face(3.0) is ≈ 171.9°, so the
        // turn passes through 180°.
        face(-3.0);
        Waits.until(() -> !azimuths.isEmpty() && Math.abs(azimuths.get(azimuths.size() - 1) - Math.toDegrees(2 * Math.PI - 3.0)) < 1);
        // Clearing the list keeps only the readings of the turn itself.
        azimuths.clear();
        face(3.0);
        Waits.until(() -> !azimuths.isEmpty() && Math.abs(azimuths.get(azimuths.size() - 1) - Math.toDegrees(3.0)) < 1);
        sensor.stop();
        // From 188° to 172° through south, each step at least the 0.5° the sink passes on.
        for (int i = 0; i < azimuths.size(); i++) {
            // Every value must stay between 171 and 189, so no reading passes through 0°/360° on
            // the way.
            assertTrue(azimuths.get(i) > 171 && azimuths.get(i) < 189);
            if (i > 0) assertTrue(Math.abs(azimuths.get(i) - azimuths.get(i - 1)) >= 0.5);
        }
    }

    @Test
    public void gyroscopeTurnsByItsRateOverTheEventInterval() {
        OrientationSensor sensor = new OrientationSensor(app, (azimuth, pitch, roll) -> { });
        Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        // Ten hours after boot, two readings of 1 rad/s about the screen's axis, 20 ms apart.
        long tenHours = 36_000_000_000_000L;
        for (long t : new long[] {tenHours, tenHours + 20_000_000}) {
            // 1 rad/s about z, sent at two timestamps 20,000,000 ns (20 ms) apart.
            sensor.processGyroscope(SensorEventBuilder.newBuilder().setSensor(gyroscope).setValues(new float[] {0, 0, 1}).setTimestamp(t).build());
        }
        float[] angles = ReflectionHelpers.getField(sensor, "previousOrientation");
        // 1 rad/s × 0.02 s = 0.02 rad; the absolute value is taken, so the sign convention of the
        // axis does not matter.
        assertEquals(0.02, Math.abs(angles[0]), 1e-4);
    }
}
