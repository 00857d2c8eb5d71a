package com.daltario;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the preview of the chosen camera and hands each preview frame to the callback.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "CameraPreview";
    private final Camera.PreviewCallback previewCallback;
    private Camera camera;
    private String cameraType = "back";
    private boolean flash;

    public CameraPreview(Context context, Camera.PreviewCallback previewCallback) {
        super(context);
        this.previewCallback = previewCallback;
        getHolder().addCallback(this);
    }

    /**
     * Opens the front camera when the type is "front", the back one otherwise, and starts its
     * preview. Nothing happens while a camera is already open or when no camera faces that way.
     */
    public void startCamera() {
        if (camera != null) {
            return;
        }
        int facing = "front".equals(cameraType) ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras() && camera == null; id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) {
                camera = Camera.open(id);
            }
        }
        if (camera != null) {
            applyFlash();
            camera.setPreviewCallback(previewCallback);
            showPreview();
        }
    }

    public void stopCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * A running camera is reopened with the new type.
     */
    public void setCameraType(String type) {
        cameraType = type;
        if (camera != null) {
            stopCamera();
            startCamera();
        }
    }

    public void setFlash(boolean on) {
        flash = on;
        if (camera != null) {
            applyFlash();
        }
    }

    private void applyFlash() {
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(flash ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
    }

    private void showPreview() {
        try {
            camera.setPreviewDisplay(getHolder());
            camera.startPreview();
        } catch (IOException e) {
            Log.e(TAG, "setPreviewDisplay failed", e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (camera != null) {
            showPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
