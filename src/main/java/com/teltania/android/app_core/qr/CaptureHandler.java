/*
 * Runs the camera scan loop on two threads. The main-thread handler requests one preview frame at
 * a time, and a HandlerThread decodes it with ZXing and posts success or failure back. Each
 * failure requests the next frame. On success, a thumbnail and the result go to the activity, and
 * the loop waits for a restart message.
 */
package com.teltania.android.app_core.qr;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.common.HybridBinarizer;

import com.teltania.android.app_core.R;
import com.teltania.android.app_core.qr.camera.CameraManager2;

import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * Runs the scan loop of ActivateCodeActivity: a decode thread reads preview frames one at a time
 * until a code is found; the result goes to the activity on the main thread.
 */
final class CaptureHandler extends Handler {

    /**
     * The state is PREVIEW while a frame is requested or being decoded, SUCCESS after a code is
     * found, and DONE after quitting.
     */
    private enum State {PREVIEW, SUCCESS, DONE}

    private final ActivateCodeActivity activity;
    private final CameraManager2 cameraManager;
    private final HandlerThread decodeThread;
    private final Handler decodeHandler;
    private State state;

    CaptureHandler(final ActivateCodeActivity activity, Collection<BarcodeFormat> decodeFormats,
                   Map<DecodeHintType, ?> baseHints, String characterSet, CameraManager2 cameraManager) {
        super(Looper.getMainLooper());
        this.activity = activity;
        this.cameraManager = cameraManager;

        // The caller's hints are copied, then overridden by the entries put below.
        final Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        if (baseHints != null) {
            hints.putAll(baseHints);
        }
        // With no formats given, only QR codes are searched for.
        if (decodeFormats == null || decodeFormats.isEmpty()) {
            decodeFormats = EnumSet.of(BarcodeFormat.QR_CODE);
        }
        hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        // Called on the decode thread during a search so the viewfinder can draw candidate points;
        // skipped when there is no viewfinder.
        hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, new ResultPointCallback() {
            @Override
            public void foundPossibleResultPoint(ResultPoint point) {
                ViewfinderView viewfinderView = activity.getViewfinderView();
                if (viewfinderView != null) {
                    viewfinderView.addPossibleResultPoint(point);
                }
            }
        });

        decodeThread = new HandlerThread("QRDecode");
        decodeThread.start();
        decodeHandler = new DecodeHandler(decodeThread.getLooper(), hints);

        // Starting in SUCCESS lets restartPreviewAndDecode pass its check and request the first
        // frame.
        state = State.SUCCESS;
        cameraManager.startPreview();
        restartPreviewAndDecode();
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what == R.id.qr_restart_preview) {
            restartPreviewAndDecode();
        } else if (message.what == R.id.qr_decode_succeeded) {
            // SUCCESS stops the loop here; only a later qr_restart_preview message requests
            // another frame.
            state = State.SUCCESS;
            Bundle bundle = message.getData();
            Bitmap barcode = null;
            float scaleFactor = 1.0f;
            if (bundle != null) {
                int[] pixels = bundle.getIntArray("barcode_bitmap");
                if (pixels != null) {
                    int width = bundle.getInt("barcode_width");
                    // The height comes from the pixel count: 57,600 pixels with a width of 240
                    // give 240 rows.
                    barcode = Bitmap.createBitmap(width, pixels.length / width, Bitmap.Config.ARGB_8888);
                    barcode.setPixels(pixels, 0, width, 0, 0, width, pixels.length / width);
                }
                // The factor is the thumbnail width over the cropped frame's width, e.g. 240 / 480
                // = 0.5; it defaults to 1 when absent.
                scaleFactor = bundle.getFloat("barcode_scaled_factor", 1.0f);
            }
            activity.handleDecode((Result) message.obj, barcode, scaleFactor);
        } else if (message.what == R.id.qr_decode_failed) {
            // A failed frame immediately requests the next one, which keeps the scan running until
            // success or quit.
            state = State.PREVIEW;
            cameraManager.requestPreviewFrame(decodeHandler, R.id.qr_decode);
        }
    }

    void quitSynchronously() {
        state = State.DONE;
        // Stopping the preview also clears the one-shot callback, so no new frame reaches the
        // decode thread.
        cameraManager.stopPreview();
        Message.obtain(decodeHandler, R.id.qr_quit).sendToTarget();
        try {
            // Waits at most half a second for the decode thread to finish its current frame and
            // quit.
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Drops results already posted, so the activity gets no decode callback after quitting.
        removeMessages(R.id.qr_decode_succeeded);
        removeMessages(R.id.qr_decode_failed);
        removeMessages(R.id.qr_restart_preview);
    }

    private void restartPreviewAndDecode() {
        // Proceeds only from SUCCESS, so a restart while a frame is in flight does not start a
        // second request.
        if (state == State.SUCCESS) {
            state = State.PREVIEW;
            cameraManager.requestPreviewFrame(decodeHandler, R.id.qr_decode);
            activity.drawViewfinder();
        }
    }

    /** Decodes preview frames on the decode thread. */
    private final class DecodeHandler extends Handler {
        private final MultiFormatReader reader = new MultiFormatReader();

        DecodeHandler(Looper looper, Map<DecodeHintType, Object> hints) {
            super(looper);
            reader.setHints(hints);
        }

        @Override
        public void handleMessage(Message message) {
            if (message.what == R.id.qr_decode) {
                decode((byte[]) message.obj, message.arg1, message.arg2);
            } else if (message.what == R.id.qr_quit) {
                // Ends the decode thread's loop, which lets the join in quitSynchronously return.
                Looper.myLooper().quit();
            }
        }

        private void decode(byte[] data, int width, int height) {
            Result rawResult = null;
            // Null while the scanning square is unknown; the frame then counts as a failure.
            PlanarYUVLuminanceSource source = cameraManager.buildLuminanceSource(data, width, height);
            if (source != null) {
                try {
                    rawResult = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
                } catch (ReaderException re) {
                    // no code in this frame
                } finally {
                    // Clears the reader's state after every attempt, found or not, before the next
                    // frame.
                    reader.reset();
                }
            }
            if (rawResult != null) {
                Message message = Message.obtain(CaptureHandler.this, R.id.qr_decode_succeeded, rawResult);
                Bundle bundle = new Bundle();
                bundle.putIntArray("barcode_bitmap", source.renderThumbnail());
                bundle.putInt("barcode_width", source.getThumbnailWidth());
                bundle.putFloat("barcode_scaled_factor", (float) source.getThumbnailWidth() / source.getWidth());
                message.setData(bundle);
                message.sendToTarget();
            } else {
                Message.obtain(CaptureHandler.this, R.id.qr_decode_failed).sendToTarget();
            }
        }
    }
}
