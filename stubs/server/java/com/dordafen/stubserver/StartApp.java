// The start command (not part of the app): runs the app under Robolectric with the server stand-in up.
package com.dordafen.stubserver;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.dordafen.metro.MainIntroActivity;
import com.dordafen.metro.kyiv.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): runs the app as Android launches it, with the server stand-in up,
 * under Robolectric; swipes past the intro as a user does, then saves a screenshot of each screen
 * in target/start/ and prints the texts shown. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        StubServer.start();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainIntroActivity activity = Robolectric.buildActivity(MainIntroActivity.class, launch).setup().get();
        run(3000);
        show(activity, "intro");
        // A swipe to the main page; the pager settles over the frames that draw it.
        ViewPager pager = activity.findViewById(R.id.container);
        pager.setCurrentItem(1, true);
        for (int frame = 0; frame < 60; frame++) {
            pager.computeScroll();
            run(16);
        }
        run(3000);
        show(activity, "main");
    }

    static void run(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 16) {
            Thread.sleep(4);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    static void show(MainIntroActivity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/start/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + name + ": " + file);
        texts(root);
    }

    static void texts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i));
        }
    }
}
