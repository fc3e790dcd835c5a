// The asset generator (not part of the app): remakes src/main/assets/utf-8 through the app's own download code.
package com.dordafen.stubserver;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dordafen.metro.MyApplication;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Makes the bundled asset src/main/assets/utf-8 from stubs/server/data/metro.json the way the app
 * itself makes its cache: the app downloads the data from the server stand-in, processes it and
 * writes files/utf-8, which is then copied into the assets. Not a test; run it by name (README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MakeAsset {
    @Test
    public void make() throws Exception {
        StubServer.start();
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        File cache = new File(app.getFilesDir(), "utf-8");
        cache.delete();
        app.downloadData(true);
        for (int i = 0; i < 600 && cache.length() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (cache.length() == 0) throw new IllegalStateException("no data came from the server stand-in");
        Files.copy(cache.toPath(), Paths.get("src/main/assets/utf-8"), StandardCopyOption.REPLACE_EXISTING);
    }
}
