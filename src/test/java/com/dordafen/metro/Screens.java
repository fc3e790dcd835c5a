package com.dordafen.metro;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import java.time.Duration;

import org.robolectric.Robolectric;

/** Starts the app as the launcher does, and finds views on its screens. */
final class Screens {
    static MainIntroActivity launch(boolean introSeen) {
        MainIntroActivity.skipIntro = introSeen;
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainIntroActivity activity = Robolectric.buildActivity(MainIntroActivity.class, intent).setup().get();
        run(1000);
        return activity;
    }

    /** Runs the main looper's clock forward, so animations and delayed posts happen. */
    static void run(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Pages as a swipe does: the pager settles over the frames that draw it. */
    static void swipeTo(ViewPager pager, int page) {
        pager.setCurrentItem(page, true);
        for (int frame = 0; frame < 60; frame++) {
            pager.computeScroll();
            run(16);
        }
        run(1000);
    }

    /** Every text shown in the view and its children. */
    static String texts(View view) {
        if (!view.isShown()) return "";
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
        if (type.isInstance(view) && view.isShown()) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
