package com.dordafen.metro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import java.time.Duration;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/** Starts the app as the launcher does, and finds views on its screens. */
final class Screens {
    static MainIntroActivity launch(boolean introSeen) {
        MainIntroActivity.skipIntro = introSeen;
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainIntroActivity activity = Robolectric.buildActivity(MainIntroActivity.class, intent).setup().get();
        // One second lets startup posts and animations finish.
        run(1000);
        return activity;
    }

    /** Runs the main looper's clock forward, so animations and delayed posts happen. */
    static void run(long ms) {
        // Only the looper's clock moves, never the wall clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Pages as a swipe does: the pager settles over the frames that draw it. */
    static void swipeTo(ViewPager pager, int page) {
        pager.setCurrentItem(page, true);
        // Nothing draws under test, so computeScroll is called per 16 ms frame: 60 frames is about
        // 1 s.
        for (int frame = 0; frame < 60; frame++) {
            pager.computeScroll();
            run(16);
        }
        run(1000);
    }

    /** Every text shown in the view and its children. */
    static String texts(View view) {
        // Hidden views add nothing. Each text ends with "\n", and tests compare whole strings.
        if (!view.isShown()) return "";
        // A TextView's children, if any, are not searched.
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    /** The app's fragment of that class, at any depth. */
    static <T extends Fragment> T fragment(FragmentManager manager, Class<T> type) {
        for (Fragment f : manager.getFragments()) {
            T found = type.isInstance(f) ? type.cast(f) : fragment(f.getChildFragmentManager(), type);
            if (found != null) return found;
        }
        return null;
    }

    static <T extends View> T find(View view, Class<T> type) {
        // Only shown views match. The search is depth first and the first match wins.
        if (type.isInstance(view) && view.isShown()) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A finger tap at x (view coordinates; the view starts at the screen's left edge). */
    static void tap(View view, float x) {
        long now = SystemClock.uptimeMillis();
        // y = 5 keeps the tap inside the view's top edge.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 5, 0));
    }

    /** The station field's dropdown list (the popup AutoCompleteTextView keeps to itself). */
    static ListView dropdown(InstantAutoComplete field) {
        // mPopup is private to AutoCompleteTextView, so it is read by reflection.
        return ((ListPopupWindow) ReflectionHelpers.getField(field, "mPopup")).getListView();
    }

    /** Taps a station field, types the query and taps the first station offered. */
    static void pick(Activity activity, int fieldId, String query) throws InterruptedException {
        InstantAutoComplete field = activity.findViewById(fieldId);
        tap(field, 10);
        run(300);
        field.setText(query);
        // Filtering is asynchronous, so this waits until the first suggestion contains the query
        // in its "native/english" name.
        Waits.until(() -> field.getAdapter().getCount() > 0
                && (((JSONObject) field.getAdapter().getItem(0)).optString("station_name") + "/"
                + ((JSONObject) field.getAdapter().getItem(0)).optString("station_name_en")).toLowerCase().contains(query));
        run(100);
        dropdown(field).performItemClick(dropdown(field).getChildAt(0), 0, 0);
        // 1.5 s lets the selection and any route build settle.
        run(1500);
    }
}
