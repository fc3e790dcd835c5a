package com.dordafen.metro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dordafen.metro.kyiv.R;
import com.dordafen.stubserver.StubServer;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** The airport board in the Flights tab (flights from the server stand-in, 12 a page). */
@RunWith(RobolectricTestRunner.class)
public class AirportBoardTest {
    /**
     * Set by open() and read by the helpers below, so every test calls open() before using them.
     */
    MainIntroActivity activity;
    RecyclerView list;

    @Before
    public void setUp() throws Exception {
        // Started before each test; the failure test stops it and must start it again in a finally
        // block.
        StubServer.start();
    }

    /** Opens the Flights tab and waits for its first page. */
    void open(MainIntroActivity activity) throws Exception {
        this.activity = activity;
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.flights);
        list = activity.findViewById(R.id.list);
        // The first page arrives asynchronously, so without this wait rows() would still be 0.
        Waits.until(() -> rows() > 0);
    }

    int rows() {
        return list.getAdapter().getItemCount();
    }

    /** What row i shows: time, flight, city, status. */
    String row(int i) {
        FlightListAdapter adapter = (FlightListAdapter) list.getAdapter();
        // A fresh holder is bound for row i, so the text comes from the adapter whether or not
        // that row is laid out on screen.
        FlightListAdapter.ViewHolder holder = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(holder, i);
        return holder.time.getText() + " " + holder.flight.getText() + " " + holder.city.getText() + " " + holder.status.getText();
    }

    /** The board's requests, as it logs them. */
    static List<String> requests() {
        List<String> urls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UPD")) {
            // Only logged URLs are kept, with the common prefix stripped, so a request reads as
            // "tab?query", e.g. "0?p=0&ln=en".
            if (item.msg.startsWith("https://")) urls.add(item.msg.replace("https://flights.example/fs/x/vlk/", ""));
        }
        return urls;
    }

    static String last(List<String> list) {
        // Throws IndexOutOfBoundsException when nothing has been logged yet.
        return list.get(list.size() - 1);
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void boardShowsAirportClockAndFlightsAndReloadsOnlyWhileShown() throws Exception {
        // Forces the 24-hour clock, so rows read "05:50" here and "5:50 AM" in the tests that
        // leave it unset.
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.TIME_12_24, "24");
        MainIntroActivity.skipIntro = true;
        // Built here rather than through Screens.launch because the test needs the controller to
        // pause, stop and resume the activity.
        ActivityController<MainIntroActivity> controller = Robolectric.buildActivity(MainIntroActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        Screens.run(1000);
        open(controller.get());
        assertEquals("Velykoslav International Airport", text(R.id.AirportName));
        assertEquals("VLK, Velykoslav, Ukraine", text(R.id.AirportCode));
        assertEquals("0?p=0&ln=en", last(requests()));
        assertEquals(12, rows());
        assertEquals("05:50 VK 101 Ostrovets Departed", row(0));

        // The clock blinks its colon and keeps the airport's time, not the device's (UTC here).
        String clock = text(R.id.Date);
        Screens.run(500);
        // "HH mm" matches the 24-hour setting, and the colon is replaced because it may be blinked
        // off when read.
        SimpleDateFormat airportTime = new SimpleDateFormat("HH mm");
        airportTime.setTimeZone(TimeZone.getTimeZone("Europe/Kiev"));
        assertTrue(text(R.id.Date).replace(':', ' ').endsWith(airportTime.format(new Date())));
        // 500 ms later the blink has changed the text.
        assertNotEquals(clock, text(R.id.Date));

        // A reload every three minutes while shown; none once another tab is shown (even after a
        // reply that comes then), nor while the app is stopped, and again once it is back.
        int sent = requests().size();
        // 180000 ms is one reload period, which sends exactly one request.
        Screens.run(180000);
        assertEquals(sent + 1, requests().size());
        // The refresh reply comes back only after the tab has switched, and it must not restart
        // the timed reloads.
        activity.findViewById(R.id.refresh).performClick();
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_home);
        // The refresh animation clears once the reply has been handled.
        Waits.until(() -> activity.findViewById(R.id.refresh).getAnimation() == null);
        sent = requests().size();
        // 400000 ms covers two full periods, yet no request may be sent.
        Screens.run(400000);
        assertEquals(sent, requests().size());
        open(activity);
        controller.pause().stop();
        Waits.until(() -> activity.findViewById(R.id.refresh).getAnimation() == null);
        Screens.run(400000);
        // Reopening the tab and 400 s stopped add only one request, so no timed reload fires while
        // the activity is stopped.
        assertEquals(sent + 1, requests().size());
        controller.start().resume();
        // Resuming reloads at once instead of waiting for the period.
        assertEquals(sent + 2, requests().size());
        Waits.until(() -> activity.findViewById(R.id.refresh).getAnimation() == null);
        Screens.run(180000);
        // After that, the three-minute timer runs again.
        assertEquals(sent + 3, requests().size());
    }

    @Test
    public void scrollAppendsThePageAfterReloadsReplaceAndTabSwitchClears() throws Exception {
        open(Screens.launch(true));
        // Scrolling far past the end puts the list's end in view, which fetches the next page (2
        // more rows, 12 + 2 = 14).
        list.scrollBy(0, 100000);
        Waits.until(() -> rows() == 14);
        assertEquals("0?p=0&n&ln=en", last(requests()));
        assertEquals("5:50 AM VK 101 Ostrovets Departed", row(0));
        assertEquals("7:40 PM VK 125 Tykhohrad Scheduled", row(12));

        // Pull-to-refresh asks for one page more and replaces the rows with them.
        list.scrollToPosition(0);
        // The list must be settled at the top, or the layout gives the drag to the list instead of
        // starting a refresh.
        Screens.run(100);
        pull((SwipeRefreshLayout) activity.findViewById(R.id.swipeRefreshLayout));
        assertEquals("0?p=1&ln=en", last(requests()));
        Waits.until(() -> activity.findViewById(R.id.refresh).getAnimation() == null);
        // Still 14, not 28: the refresh replaces the rows instead of appending them.
        assertEquals(14, rows());
        assertEquals("5:50 AM VK 101 Ostrovets Departed", row(0));

        // Robolectric's TabHost keeps its tabs without indicator views to click, so the tab is set.
        ((TabHost) activity.findViewById(R.id.tabHost)).setCurrentTab(1);
        // Rows are cleared at once on the tab switch, before the new tab's reply arrives.
        assertEquals(0, rows());
        assertEquals("1?p=0&ln=en", last(requests()));
        Waits.until(() -> rows() > 0);
        assertEquals("6:20 AM VK 102 Ostrovets Landed", row(0));
    }

    /** A pull on the list's top; the spinner then settles as it is drawn, and the layout reports the refresh. */
    static void pull(SwipeRefreshLayout layout) {
        long t = SystemClock.uptimeMillis();
        // The drag starts on the layout's top edge and moves about 600 px down, past the distance
        // that arms a refresh.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 5, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 50, 300, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 50, 600, 0));
        // Views take their drawing time from this field; it is set before each draw so the spinner
        // animations advance and end.
        Object attachInfo = ReflectionHelpers.getField(layout, "mAttachInfo");
        Canvas canvas = new Canvas(Bitmap.createBitmap(layout.getWidth(), layout.getHeight(), Bitmap.Config.ARGB_8888));
        // 60 frames of 16 ms is about a second, enough for the settle animation that ends with the
        // refresh being reported.
        for (int frame = 0; frame < 60; frame++) {
            ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
            layout.draw(canvas);
            Screens.run(16);
        }
    }

    @Test
    public void searchFiltersRowsByWhatTheyShow() throws Exception {
        open(Screens.launch(true));
        EditText search = activity.findViewById(R.id.Search);
        // One match left on the first page puts the list's end in view, so the next page is fetched.
        search.setText("Tykhohrad");
        Waits.until(() -> rows() == 2);
        assertEquals("0?p=0&n&ln=en", last(requests()));
        assertEquals("10:10 AM OR 111 Tykhohrad Check-in", row(0));
        assertEquals("7:40 PM VK 125 Tykhohrad Scheduled", row(1));

        // Matching ignores case: "5:50 am" matches the shown "5:50 AM".
        search.setText("5:50 am");
        // No wait is needed because filtering is applied on setText.
        assertEquals(1, rows());
        assertEquals("5:50 AM VK 101 Ostrovets Departed", row(0));
        search.setText("cancelled");
        assertEquals("6:15 PM OR 123 Mareve Cancelled", row(0));
        search.setText("");
        // Clearing the filter shows both loaded pages again.
        assertEquals(14, rows());
    }

    @Test
    public void failedRequestStopsProgressAndTriesAgain() throws Exception {
        open(Screens.launch(true));
        View progress = activity.findViewById(R.id.next12progress);
        StubServer.stop();
        try {
            list.scrollBy(0, 100000);
            // The progress view shows while the next-page request is in flight.
            assertEquals(View.VISIBLE, progress.getVisibility());
            Waits.until(() -> progress.getVisibility() == View.GONE);
            // The failure keeps the 12 rows already loaded.
            assertEquals(12, rows());
        } finally {
            StubServer.start();
        }
        // The retry comes with the next three-minute reload.
        Screens.run(180000);
        // The next try reloads the list; its end, still in view, then asks for the page after.
        assertEquals("0?p=0&ln=en", requests().get(2));
        Waits.until(() -> rows() == 14);
    }

    @Test
    public void aNewBoardReusesTheRequestQueue() throws Exception {
        open(Screens.launch(true));
        MainIntroActivity first = activity;
        Object queue = ReflectionHelpers.getStaticField(AirportBoardFragment.class, "requestQueue");
        open(Screens.launch(true));
        // The queue is a static field, so a second board keeps the same instance.
        assertSame(queue, ReflectionHelpers.getStaticField(AirportBoardFragment.class, "requestQueue"));
        // Both boards stop taking the bus's events, which later tests post.
        MapTabTest.close(first.getSupportFragmentManager());
        MapTabTest.close(activity.getSupportFragmentManager());
    }
}
