/*
 * Owns the back camera for the scanner. openDriver opens it and picks a preview size, and
 * requestPreviewFrame sends one landscape frame per call to a handler. buildLuminanceSource turns
 * that frame to portrait and crops it to a centred square. The square is computed in screen
 * pixels, then scaled to preview pixels, and is cached until closeDriver.
 */
package com.teltania.android.app_core.qr.camera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;
import java.util.List;

/**
 * Opens the back camera for scanning, shows its preview in portrait, hands single preview frames
 * to a handler and works out the scanning square on screen and in the preview.
 */
public final class CameraManager2 {

    private final Context context;
    private Camera camera;
    private Point screenResolution;
    private Point cameraResolution;
    private Rect framingRect;
    private Rect framingRectInPreview;
    private boolean previewing;

    public CameraManager2(Context context) {
        this.context = context;
    }

    public synchronized boolean isOpen() {
        return camera != null;
    }

    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        // An already open camera is reused; only the display and preview size are set again.
        Camera theCamera = camera;
        if (theCamera == null) {
            // Opens the first back-facing camera; null means the device has none.
            theCamera = Camera.open();
            if (theCamera == null) {
                throw new IOException("Camera.open() failed to return object from driver");
            }
            camera = theCamera;
        }
        theCamera.setPreviewDisplay(holder);

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenResolution = new Point(metrics.widthPixels, metrics.heightPixels);

        Camera.Parameters parameters = theCamera.getParameters();
        // Starts from the current preview size, so a supported size must be strictly closer to
        // replace it.
        Camera.Size best = parameters.getPreviewSize();
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes != null) {
            // The preview is landscape, so its width is compared with the screen's long side.
            int screenLong = Math.max(screenResolution.x, screenResolution.y);
            for (Camera.Size size : sizes) {
                // E.g. on a 1080 x 1920 screen, widths 1280 and 1920 differ by 640 and 0, so 1920
                // x 1080 wins.
                if (best == null || Math.abs(size.width - screenLong) < Math.abs(best.width - screenLong)) {
                    best = size;
                }
            }
        }
        if (best != null) {
            parameters.setPreviewSize(best.width, best.height);
            theCamera.setParameters(parameters);
            cameraResolution = new Point(best.width, best.height);
        } else {
            // With no size known, cameraResolution is the screen size with its sides swapped,
            // matching a landscape preview.
            cameraResolution = new Point(screenResolution.y, screenResolution.x);
        }
        // Rotates the shown preview a quarter turn for portrait. Frames still arrive in landscape,
        // hence the rotation in buildLuminanceSource.
        theCamera.setDisplayOrientation(90);
    }

    public synchronized void closeDriver() {
        if (camera != null) {
            camera.release();
            camera = null;
            // Release also ends the preview, and the next camera needs fresh rectangles.
            previewing = false;
            framingRect = null;
            framingRectInPreview = null;
        }
    }

    public synchronized void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public synchronized void stopPreview() {
        if (camera != null && previewing) {
            // Cleared first so a pending one-shot request delivers no frame after the stop.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            previewing = false;
        }
    }

    public synchronized void setTorch(boolean on) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        List<String> modes = parameters.getSupportedFlashModes();
        String mode = on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
        if (modes != null && modes.contains(mode)) {
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
        }
    }

    /**
     * The next preview frame goes to handler as message what, with arg1/arg2 the frame size and
     * obj the NV21 bytes.
     */
    public synchronized void requestPreviewFrame(final Handler handler, final int what) {
        // Without a running preview, nothing is requested and the handler gets no message.
        if (camera != null && previewing) {
            final Point resolution = cameraResolution;
            camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera theCamera) {
                    // One-shot: each call delivers at most one frame, so the receiver must ask
                    // again for the next.
                    handler.obtainMessage(what, resolution.x, resolution.y, data).sendToTarget();
                }
            });
        }
    }

    /**
     * The scanning square on screen: 5/8 of the shorter side, centred.
     */
    public synchronized Rect getFramingRect() {
        if (framingRect == null) {
            if (camera == null || screenResolution == null) {
                return null;
            }
            // On a 1080 x 1920 screen: side = 1080 * 5 / 8 = 675, left = 202, top = 622, giving
            // (202, 622, 877, 1297).
            int side = Math.min(screenResolution.x, screenResolution.y) * 5 / 8;
            int left = (screenResolution.x - side) / 2;
            int top = (screenResolution.y - side) / 2;
            framingRect = new Rect(left, top, left + side, top + side);
        }
        return framingRect;
    }

    /**
     * The scanning square in the coordinates of a preview frame turned to portrait.
     */
    public synchronized Rect getFramingRectInPreview() {
        if (framingRectInPreview == null) {
            Rect frame = getFramingRect();
            if (frame == null || cameraResolution == null) {
                return null;
            }
            // Swapped because the frame is turned to portrait before cropping.
            int previewWidth = cameraResolution.y;
            int previewHeight = cameraResolution.x;
            Rect rect = new Rect(frame);
            // Multiplying before dividing keeps precision. With a 1280 x 720 preview, the square
            // above becomes left 134, top 414, right 584, bottom 864.
            rect.left = rect.left * previewWidth / screenResolution.x;
            rect.right = rect.right * previewWidth / screenResolution.x;
            rect.top = rect.top * previewHeight / screenResolution.y;
            rect.bottom = rect.bottom * previewHeight / screenResolution.y;
            framingRectInPreview = rect;
        }
        return framingRectInPreview;
    }

    /**
     * The luminance of the scanning square in a landscape NV21 frame of width x height.
     */
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        Rect rect = getFramingRectInPreview();
        if (rect == null) {
            return null;
        }
        // Turn the luminance plane to portrait, as the preview is shown.
        byte[] rotated = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Landscape pixel (x, y) goes to row x, column height - 1 - y, a clockwise quarter
                // turn; only the luminance plane is used.
                rotated[x * height + height - y - 1] = data[x + y * width];
            }
        }
        // The portrait frame is height wide and width tall; ZXing rejects a crop square that does
        // not fit inside it.
        return new PlanarYUVLuminanceSource(rotated, height, width, rect.left, rect.top, rect.width(), rect.height(), false);
    }
}
