/*
 * Covers the offline map in three situations: downloaded from the info tab, downloaded from the
 * map tab after a cut-off attempt, and shown at start when a map file is already present and there
 * is no network. Each test launches the activity, waits on file in the app's files directory, and
 * then looks for a mapsforge MapView in the map tab. served is the file StubServer sends; it is
 * used to compare sizes and to prefill file. setUp and tearDown reset the static MyApplication
 * fields, start and stop StubServer, and unregister the fragments from EventBus as MapTabTest
 * does.
 */
package com.dordafen.metro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.dordafen.metro.kyiv.R;
import com.dordafen.stubserver.StubServer;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.reader.MapFile;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The offline map, downloaded from the server stand-in, then the mapsforge view with station overlays. */
@RunWith(RobolectricTestRunner.class)
public class OfflineMapTest {
    /**
     * This is where the app is expected to save the downloaded map; most checks hinge on whether
     * it exists.
     */
    final File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "offline.map");
    final File served = new File("stubs/server/data/velykoslav.map");
    MainIntroActivity activity;

    @Before
    public void setUp() throws Exception {
        // Names as a native speaker sees them: the native name, the English one below.
        MyApplication.prefsEditor.putString("lang", "uk").commit();
        StubServer.start();
        // Cleared so each test starts as if no offline map had been found.
        MyApplication.offlineAvailable = false;
        MyApplication.fromStation = "";
        MyApplication.selectedIndex = -1;
    }

    @After
    public void tearDown() throws Exception {
        if (activity != null) MapTabTest.close(activity.getSupportFragmentManager());
        // Stops the server even after a test that restarted it on its own.
        StubServer.stop();
    }

    @Test
    public void infoTabDownloadThenOverlayBubble() throws Exception {
        activity = Screens.launch(true);
        BottomNavigationView tabs = activity.findViewById(R.id.navigation);
        tabs.setSelectedItemId(R.id.navigation_dashboard);
        Screens.run(1000);
        activity.findViewById(R.id.downloadofflinemap_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls until the file exists; the extra second lets the tab switch to the map and the
        // station overlays be added.
        Waits.until(file::exists);
        Screens.run(1000);

        MetroMapFragment map = MapTabTest.fragment(activity.getSupportFragmentManager(), MetroMapFragment.class);
        // Finishing the download is expected to switch the bottom navigation to the map tab.
        assertEquals(R.id.map, tabs.getSelectedItemId());
        // Equal length shows the whole file was written; opening it with MapFile shows it parses
        // and covers the station's coordinates.
        assertEquals(served.length(), file.length());
        MapFile mapFile = new MapFile(file);
        assertTrue(mapFile.boundingBox().contains(49.209, 32.5863));
        mapFile.close();
        // The online map's fragment is hidden while the offline view is in use, and each marker id
        // has a matching station overlay.
        assertEquals(View.GONE, map.mapInfoFragment.getView().getVisibility());
        assertEquals(map.markersById.keySet(), map.stationOverlays.keySet());

        // Panned to Tsentralna Ploshcha; the frame buffer takes the position when the view draws.
        MapView offline = Screens.find(map.getView(), MapView.class);
        offline.setCenter(new LatLong(49.209, 32.5863));
        offline.setZoomLevel((byte) 14);
        Canvas screen = new Canvas(Bitmap.createBitmap(offline.getWidth(), offline.getHeight(), Bitmap.Config.ARGB_8888));
        // Each draw lets the frame buffer catch up; polling until its position equals the view
        // model's position ensures the tap below lands on the panned map.
        Waits.until(() -> {
            offline.draw(screen);
            return offline.getModel().mapViewPosition.getMapPosition().equals(offline.getModel().frameBufferModel.getMapPosition());
        });
        // A tap just above the point, on the station's icon, opens the bubble.
        long now = SystemClock.uptimeMillis();
        // The centre is the station's point; 5 px higher lands on its icon, which is drawn above
        // the point.
        float x = offline.getWidth() / 2f, y = offline.getHeight() / 2f - 5;
        offline.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        offline.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        Screens.run(1000);
        RouteBubbleView bubble = map.stationInfoWindow;
        assertTrue(bubble.isShown());
        assertTrue(Screens.texts(bubble), Screens.texts(bubble).contains("Центральна площа"));
        bubble.fromButton.performClick();
        // The bubble's From button must set the static from station to the tapped station's id.
        assertEquals("103", MyApplication.fromStation);
    }

    @Test
    public void offlineOnlyWithAWholeFileProgressAndMapTypes() throws Exception {
        activity = Screens.launch(true);
        MetroMapFragment map = MapTabTest.mapTab(activity);
        View root = map.getView();
        root.findViewById(R.id.offline).performClick();
        Screens.run(1000);
        // With no map file present, the offline button shows a prompt instead of a MapView.
        assertNull(Screens.find(root, MapView.class));
        assertTrue(root.findViewById(R.id.offline_prompt).isShown());
        // With no offline map yet, the online map stays shown.
        assertTrue(map.mapInfoFragment.getView().isShown());

        // A download cut off halfway (1011 of 2023 bytes: 49%) keeps no map and offers the download again.
        StubServer.stop();
        // StubServer is stopped first, and the next download is expected to be answered by
        // cutServer; cut is stopped before StubServer starts again.
        HttpsServer cut = cutServer();
        root.findViewById(R.id.reward).performClick();
        // The progress bar going GONE marks the end of the attempt, whether it failed or not.
        Waits.until(() -> map.downloadProgress.getVisibility() == View.GONE);
        cut.stop(0);
        assertEquals(49, map.downloadProgress.getProgress());
        // The partial body must not be kept as the map file.
        assertFalse(file.exists());
        assertNull(Screens.find(root, MapView.class));
        assertTrue(root.findViewById(R.id.offline_prompt).isShown());

        StubServer.start();
        root.findViewById(R.id.reward).performClick();
        Waits.until(file::exists);
        Screens.run(1000);
        // The second attempt is served in full, ends at 100 and brings up the MapView.
        assertEquals(100, map.downloadProgress.getProgress());
        assertNotNull(Screens.find(root, MapView.class));

        // The layers button cycles map, satellite, offline.
        int[] types = {1, 4};
        // The first click is expected to give layer 0, so the three clicks walk the whole cycle,
        // and only layer 2 shows a MapView.
        for (int type = 0; type < 3; type++) {
            root.findViewById(R.id.lay).performClick();
            Screens.run(1000);
            assertEquals(type, map.mapLayerType);
            assertEquals(type == 2, Screens.find(root, MapView.class) != null);
            if (type < 2) assertEquals(types[type], map.infoMap.getMapType());
        }
    }

    @Test
    public void noNetworkStartsOffline() throws Exception {
        // The map file is placed before launch, so the app finds it already present.
        Files.copy(served.toPath(), file.toPath());
        Context app = RuntimeEnvironment.getApplication();
        // A null active network means the app sees no connection at start, and it is expected to
        // choose layer 2, the offline view.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity = Screens.launch(true);
        MetroMapFragment map = MapTabTest.mapTab(activity);
        assertEquals(2, map.mapLayerType);
        assertNotNull(Screens.find(map.getView(), MapView.class));
        assertEquals(map.markersById.keySet(), map.stationOverlays.keySet());
    }

    /** Answers with the served file's length but sends only its first half, then closes the connection. */
    static HttpsServer cutServer() throws Exception {
        // The server key is loaded from target/stubs/server.p12 with this password and used for
        // TLS; null trust managers and a null random source leave the defaults in place.
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new FileInputStream("target/stubs/server.p12"), password);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            byte[] body = Files.readAllBytes(Paths.get("stubs/server/data/velykoslav.map"));
            // Declares the full length but writes only length / 2 bytes: for 2023 bytes, integer
            // division gives 1011.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body, 0, body.length / 2);
            exchange.getResponseBody().flush();
            try {
                // Holds the connection open briefly after the flush, so the half body reaches the
                // client before the close; InterruptedException is wrapped because the handler may
                // only throw IOException.
                Thread.sleep(300);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            exchange.close();
        });
        server.start();
        return server;
    }
}
