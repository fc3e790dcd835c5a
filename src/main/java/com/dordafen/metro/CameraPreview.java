package com.dordafen.metro;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Live image of the back camera behind the radar markers. camera is null when no camera could be
 * opened; it is released when the surface goes away and opened again when it comes back.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    public Camera camera;

    public CameraPreview(Context context) {
        super(context);
        camera = openCamera();
        getHolder().addCallback(this);
    }

    private static Camera openCamera() {
        try {
            return Camera.open();
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (camera == null)
            camera = openCamera();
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
        if (camera == null)
            return;

        camera.stopPreview();
        camera.release();
        camera = null;
    }
}
