/*
 * Checks what MyApplication holds once started and what its data download does. setUp starts
 * StubServer, waits for the launch download to end, and registers this test with the default
 * EventBus; tearDown undoes the registration and the data-directory property. The tests check the
 * config fields and the processed metroData (its "jlines" and caption arrays), a forced download
 * that swaps and caches the data, failed downloads that reset the "upd" time, and
 * CompressedJsonRequest parsing deflated bodies directly, without a queue.
 */
package com.dordafen.metro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.android.volley.NetworkResponse;
import com.dordafen.stubserver.StubServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.TimeZone;
import java.util.zip.DeflaterOutputStream;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Config and bundled data at start, and the data update. */
@RunWith(RobolectricTestRunner.class)
public class AppDataTest {
    MyApplication app;
    /**
     * Message of the last NavigationEvent this test received; the forced-download test polls it
     * for "reloadMap".
     */
    String reloaded;

    /**
     * EventBus delivers to this method only between register(this) in setUp and unregister(this)
     * in tearDown.
     */
    @Subscribe
    public void onEvent(NavigationEvent event) {
        reloaded = event.message;
    }

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        app = (MyApplication) RuntimeEnvironment.getApplication();
        // Lets the download that onCreate starts finish before each test begins.
        Waits.until(() -> !app.isUpdating);
        // Registration comes after the wait, so only events posted once the test body runs are
        // recorded.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        // System properties are JVM-wide, so the data directory that the failed-download test
        // points at would otherwise carry into later tests.
        System.clearProperty("stub.data");
    }

    @Test
    public void startLoadsConfigAndProcessedData() throws Exception {
        assertEquals("velykoslav", MyApplication.appName);
        assertEquals("velykoslav", app.metroId);
        assertEquals("103", MyApplication.referenceStationId);
        JSONObject map = MyApplication.metroData.getJSONObject("metro").getJSONArray("metro").getJSONObject(0);
        // The scheme size is padded beyond the first map's own size: a "w" of 1000 gives
        // metroWidth 1200, an "h" of 800 gives metroHeight 900.
        assertEquals(map.getInt("w") + 200, MyApplication.metroWidth);
        assertEquals(map.getInt("h") + 100, MyApplication.metroHeight);

        JSONArray jlines = MyApplication.metroData.getJSONArray("jlines");
        // One processed line per entry in metro.lines, and, checked below, as many station entries
        // across all lines as metro.stations has.
        assertEquals(MyApplication.metroData.getJSONObject("metro").getJSONObject("lines").length(), jlines.length());
        int stations = 0;
        for (int i = 0; i < jlines.length(); i++) {
            JSONArray list = jlines.getJSONObject(i).getJSONArray("stations");
            // Starts at 1 so each station is compared with the one before it; a list of zero or
            // one station has nothing to compare.
            for (int j = 1; j < list.length(); j++) {
                assertTrue(list.getJSONObject(j - 1).getInt("sorting") <= list.getJSONObject(j).getInt("sorting"));
            }
            stations += list.length();
        }
        assertEquals(MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").length(), stations);

        // Station 103 is the referenceStationId checked above.
        JSONObject named = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject("103");
        assertEquals(3, named.getJSONArray("hotspots").length());
        assertTrue(named.has("t") && named.has("t2") && named.has("tn"));
        // The caption is laid out one entry per "|"-separated line.
        JSONArray caption = named.getJSONArray("t");
        StringBuilder text = new StringBuilder(caption.getJSONObject(0).getString("t"));
        // Captions "A" and "B" give "A|B", which must equal station_name.
        for (int i = 1; i < caption.length(); i++) text.append("|").append(caption.getJSONObject(i).getString("t"));
        assertEquals(named.getString("station_name"), text.toString());
    }

    @Test
    public void forcedDownloadReplacesProcessesAndCachesData() throws Exception {
        // Deleted first so a non-zero length afterwards can only come from this download.
        File cache = new File(app.getFilesDir(), "utf-8");
        cache.delete();
        JSONObject before = MyApplication.metroData;
        app.downloadData(true);
        Waits.until(() -> "reloadMap".equals(reloaded));

        // Not the same object: the download builds a new metroData rather than editing the old one
        // in place.
        assertNotSame(before, MyApplication.metroData);
        assertTrue(MyApplication.metroData.has("jlines"));
        assertTrue(cache.length() > 0);
        // readMetroJson(false) reads the cached copy back; comparing toString output checks that
        // the whole processed tree was cached.
        JSONObject cached = new JSONObject(app.readMetroJson(false));
        assertEquals(MyApplication.metroData.toString(), cached.toString());
    }

    @Test
    public void failedDownloadsResetTheUpdateTime() throws Exception {
        File noMetro = Files.createTempDirectory("stub").toFile();
        // A metro.json with only a version and no map data, so processing the reply must fail.
        Files.write(new File(noMetro, "metro.json").toPath(), "{\"version\": 2}".getBytes());
        System.setProperty("stub.data", noMetro.getPath());
        // A current time is stored first so the later reset to 1 ms is a visible change.
        MyApplication.storeDate(MyApplication.prefs, "upd", new Date(), TimeZone.getDefault());
        app.downloadData(true);
        // Resetting "upd" to 1 ms after the epoch marks the failure, and the old metroData must
        // stay in place.
        Waits.until(() -> MyApplication.getStoredDate(MyApplication.prefs, "upd", null).getTime() == 1);
        assertTrue(MyApplication.metroData.has("jlines"));

        // Second failure case: no server to answer at all.
        StubServer.stop();
        MyApplication.storeDate(MyApplication.prefs, "upd", new Date(), TimeZone.getDefault());
        try {
            app.downloadData(true);
            Waits.until(() -> MyApplication.getStoredDate(MyApplication.prefs, "upd", null).getTime() == 1);
        } finally {
            // Restarted in finally so later tests find the server even if the wait fails.
            StubServer.start();
        }
        // An unforced call within the day is throttled; after the reset it downloads again.
        assertTrue(app.isNeedUpdate("upd", 24 * 60 * 60 * 1000));
        // The check answers false right after it answered true, so the first call must have moved
        // the stored time forward.
        assertTrue(!app.isNeedUpdate("upd", 24 * 60 * 60 * 1000));
    }

    static NetworkResponse deflated(String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream finishes the deflate data before toByteArray; without it the body
        // would be cut short.
        try (DeflaterOutputStream out = new DeflaterOutputStream(bytes)) {
            out.write(text.getBytes("UTF-8"));
        }
        return new NetworkResponse(bytes.toByteArray());
    }

    @Test
    public void compressedRepliesDecodeWholeOrReportAnError() throws Exception {
        // Null listeners are enough, since parseNetworkResponse is called directly and nothing is
        // delivered.
        CompressedJsonRequest request = new CompressedJsonRequest(com.android.volley.Request.Method.GET, "https://transit-maps.example/", null, null);
        // Two-byte letters across the 8 KB reads stay whole.
        String names = "Центральна площа ".repeat(600);
        // Each repeat is 15 Cyrillic letters at 2 bytes plus 2 spaces, 32 bytes, so 600 repeats
        // make 19200 bytes across several 8 KB reads.
        JSONObject reply = (JSONObject) request.parseNetworkResponse(deflated("{\"n\": \"" + names + "\"}")).result;
        assertEquals(names, reply.getString("n"));
        // Text that is not JSON, and a body that is not deflated, fail instead of giving null.
        assertFalse(request.parseNetworkResponse(deflated("<html>busy</html>")).isSuccess());
        // Plain, undeflated "{}" bytes must fail to inflate instead of parsing.
        assertFalse(request.parseNetworkResponse(new NetworkResponse("{}".getBytes())).isSuccess());
    }
}
