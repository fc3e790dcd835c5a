package com.dordafen.metro;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Live image of the back camera behind the radar markers. The camera opens with the view (camera is
 * null when none could be opened), shows its image while the surface exists, and is released when
 * the view leaves the window.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    public Camera camera;

    public CameraPreview(Context context) {
        super(context);
        try {
            // Camera.open() takes the first back-facing camera. It throws when the camera is busy
            // or not permitted, which leaves camera null.
            camera = Camera.open();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Without a camera the surface stays empty.
        if (camera == null)
            return;

        try {
            // The radar is held upright, so the landscape camera image is turned a quarter.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the image stops; the camera is kept for a new surface until the view is detached.
        if (camera != null)
            camera.stopPreview();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (camera == null)
            return;

        camera.release();
        // Nulled so surface callbacks after the release do nothing.
        camera = null;
    }
}
