/*
 * Shows a CameraPreview inside a frame layout and, as the camera's preview callback, tries to
 * decode a barcode from each frame with ZXing. On a hit it records its preview in a static slot,
 * stops the camera and sends the text and format to JavaScript as a "topChange" event for this
 * view's id. BarcodeScannerManager.startCaptureWithTag later restarts scanning through that static
 * slot. The lifecycle and setter methods just forward to the preview.
 */
package com.daltario;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.widget.FrameLayout;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

public class BarcodeScannerView extends FrameLayout implements Camera.PreviewCallback {
    private static final String TAG = "BarcodeScannerView";
    private CameraPreview mPreview;
    private MultiFormatReader mMultiFormatReader;
    /**
     * Static, so it is shared by every instance and holds the preview of whichever view decoded
     * last.
     */
    private static CameraPreview currentCameraPreview;

    public BarcodeScannerView(Context context) {
        super(context);
        // set up the scanner preview first
        mPreview = new CameraPreview(context, this);
        mMultiFormatReader = new MultiFormatReader();
        addView(mPreview);
    }

    public static void setCameraPreviewInstance(CameraPreview currentCameraPreviewInstance){
        currentCameraPreview = currentCameraPreviewInstance;
    }

    public static CameraPreview getCameraPreview(){
        return currentCameraPreview;
    }

    public void onResume() {
        mPreview.startCamera();
    }

    public void onPause() {
        mPreview.stopCamera();
    }

    public void setCameraType(String type) {
        mPreview.setCameraType(type);
    }

    public void setFlash(boolean on) {
        mPreview.setFlash(on);
    }

    public void stopCamera() {
        mPreview.stopCamera();
    }

    /**
     * Rotates the frame when needed, decodes its luminance, and on success stops the camera and
     * notifies JavaScript; frames without a barcode produce nothing.
     */
    public void onPreviewFrame(byte[] data, Camera camera) {
        try {
            int width, height;
            Camera.Size previewSize = camera.getParameters().getPreviewSize();
            width = previewSize.width;
            height = previewSize.height;

            byte[] rotatedData = data;
            // Under ROTATION_90 the luminance plane is turned a quarter turn: pixel (x,y) moves to
            // row x, column height-1-y. With width 4 and height 2, pixel (1,0) lands at index
            // 1*2+2-0-1 = 3, row 1 column 1 of the new 2-wide image; only the first width*height
            // bytes are moved.
            if (DisplayUtils.getScreenOrientation(getContext()) == Surface.ROTATION_90) {
                rotatedData = new byte[data.length];
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        rotatedData[x * height + height - y - 1] = data[x + y * width];
                    }
                }
                int tmp = width; // rotated frame: swap width and height
                width = height;
                height = tmp;
            }

Result rawResult = null;
            // The source covers the whole frame with no crop and no horizontal mirroring.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(rotatedData, width, height, 0, 0, width, height, false);
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
            try {
                // Frames with no readable barcode throw and are swallowed, leaving rawResult null;
                // reset in finally clears the reader's state before the next frame.
                rawResult = mMultiFormatReader.decodeWithState(bitmap);
            } catch (ReaderException re) {
                // no barcode in this frame
            } catch (NullPointerException npe) {
            } catch (ArrayIndexOutOfBoundsException aoe) {
            } finally {
                mMultiFormatReader.reset();
            }

            if (rawResult != null) {
                Log.i(TAG, rawResult.getText());
                // Stored before stopping so startCaptureWithTag can restart this same preview.
                BarcodeScannerView.setCameraPreviewInstance(mPreview);
                WritableMap event = Arguments.createMap();
                event.putString("scan", rawResult.getText());
                event.putString("type", rawResult.getBarcodeFormat().toString());
                // Stopping before the event ends further frames, so one scan sends one event.
                stopCamera();
                // The cast needs a view created with a React context; any failure here is caught
                // and logged below.
                ReactContext reactContext = (ReactContext) getContext();
                reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(getId(), "topChange", event);
            }
        }
            catch(Exception e){
                Log.i("barcode", "in catch for onPreviewFrame,  e is " + e.toString(), e);
            }
    }

}
