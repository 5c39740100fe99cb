/*
 * Scans QR codes through a camera preview and sends activation codes to
 * ActivateCodeVerifyActivity, then passes the verification outcome back to this activity's own
 * caller. onResume builds a new camera manager and either opens the camera at once, if the preview
 * surface still exists, or waits for surfaceCreated; initCamera2 opens the driver and creates the
 * CaptureHandler. handleDecode receives decoded results and parses them, then either starts
 * verification for result or shows a toast and restarts the preview. onPause tears down the
 * handler, torch, feedback and camera, and hasSurface decides which path the next resume takes.
 */
package com.teltania.android.app_core.qr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;

import com.teltania.android.app_core.BaseAppCompatActivity;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.qr.camera.CameraManager2;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

@Deprecated
public class ActivateCodeActivity  extends BaseAppCompatActivity implements SurfaceHolder.Callback {
	private static final String TAG = "ActivateCodeActivity";

	/**
	 * True from surfaceCreated until surfaceDestroyed; initCameraAndView and onPause both read it
	 * to choose between opening the camera directly and registering or removing the surface
	 * callback.
	 */
	private boolean hasSurface;
	private FeedbackManager feedbackManager;
	private CameraManager2 cameraManager;
	private CaptureHandler captureHandler;
	private Map<DecodeHintType, ?> decodeHints;
	private Collection<BarcodeFormat> decodeFormats;
	private ViewfinderView viewfinderView;
	private InactivityTimer inactivityTimer;
	private String characterSet;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle state) {
		Log.d(TAG, "onCreate start");
		super.onCreate(state);

		setContentView(R.layout.activity_activate_code);

		Intent intent = getIntent();
		// Settings come from a nested Bundle under the "bundle" extra; without it scanType takes
		// its default, city stays null and point stays 0.
		Bundle bundle = intent.getBundleExtra("bundle");
		if (bundle != null) {
			scanType = bundle.getString("SCAN_TYPE", "DAICKSFEI");
			city = bundle.getString("CITY", "");
			point = bundle.getInt("POINT", 12);
		}
		else {
			scanType = "DAICKSFEI";
		}
		hasSurface = false;
		inactivityTimer = new InactivityTimer(this);
		feedbackManager = new FeedbackManager(this);
		ImageButton button = (ImageButton) this.findViewById(R.id.fabFlash);
		// flashOn mirrors the torch state so each tap flips it; onPause turns the torch off and
		// resets the flag because the camera is closed there.
		button.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				if (flashOn) {
					cameraManager.setTorch(false);
					flashOn = false;
				}
				else {
					cameraManager.setTorch(true);
					flashOn = true;
				}
			}
		});

		button = (ImageButton) this.findViewById(R.id.fabFile);
		button.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// Opens the verifier in PICK_FILE mode with request code 1203; the extras it sends
				// match those built in startVerifyActivity.
				Intent intent = new Intent(ActivateCodeActivity.this, ActivateCodeVerifyActivity.class);
				Bundle b = new Bundle();
				b.putString("ACTION", "PICK_FILE");
				// For scan type "CIFAEWFE" the city and point are always sent, even when city is
				// null; for other types they are sent only when city is non-empty.
				if ("CIFAEWFE".equals(scanType)) {
					b.putString("VERIFY_TYPE", "CIFKSFESFD");
					b.putString("CITY", city);
					b.putInt("POINT", point);
				}
				else {
					b.putString("VERIFY_TYPE", "FDJAFICFE");
					if (!TextUtils.isEmpty(city)) {
						b.putString("CITY", city);
						b.putInt("POINT", point);
					}
				}

				intent.putExtra("bundle", b);
				startActivityForResult(intent, 1203);
			}
		});

		ImageButton closeButton = (ImageButton) this.findViewById(R.id.fabQuit);
		closeButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				ActivateCodeActivity.this.finish();
			}
		});

		Log.d(TAG, "onCreate end");
	}


	/**
	 * Called when the activity is destroyed.
	 */
	@Override
	protected void onDestroy() {
		// The inactivity timer lives for the whole activity, so it is shut down only here, while
		// onPause merely suspends it.
		inactivityTimer.shutdown();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// The handler is stopped and cleared before the camera driver closes; while it is null,
		// restartPreviewDelayed does nothing until initCamera2 creates a new one.
		if (captureHandler != null) {
			captureHandler.quitSynchronously();
			captureHandler = null;
		}
		inactivityTimer.onPause();
		cameraManager.setTorch(false);
		flashOn = false;
		feedbackManager.close();
		cameraManager.closeDriver();
		// When no surface exists the callback is removed here, because initCameraAndView adds it
		// again on the next resume.
		if (!hasSurface) {
			SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
			SurfaceHolder surfaceHolder = surfaceView.getHolder();
			surfaceHolder.removeCallback(this);
		}
		super.onPause();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Log.d(TAG, "onActivityResult start");
		super.onActivityResult(requestCode, resultCode, intent);
		// Request 1203 (file picking) and 1204 (scanned code) are handled the same way: result
		// code 1 means verified, and PACKAGE_ID and EXPIRATION are forwarded with RESULT_OK before
		// finishing. They default to 0 and -1 when no intent comes back. Any other result code
		// keeps the scanner open.
		if (requestCode == 1203) {
			Log.d(TAG, "code verify result received");
			if (resultCode == 1) {
				Log.d(TAG, "code verified, close the interface");
				int packageId = 0;
				long expiration = -1;
				if (intent != null) {
					packageId = intent.getIntExtra("PACKAGE_ID", 0);
					expiration = intent.getLongExtra("EXPIRATION", -1);
				}
				Intent i = new Intent();
				i.putExtra("PACKAGE_ID", packageId);
				i.putExtra("EXPIRATION", expiration);
				setResult(Activity.RESULT_OK, i);
				finish();
			}
		}
		else if (requestCode == 1204) {
			Log.d(TAG, "code verify result received");
			if (resultCode == 1) {
				Log.d(TAG, "code verified, close the interface");
				int packageId = 0;
				long expiration = -1;
				if (intent != null) {
					packageId = intent.getIntExtra("PACKAGE_ID", 0);
					expiration = intent.getLongExtra("EXPIRATION", -1);
				}
				Intent i = new Intent();
				i.putExtra("PACKAGE_ID", packageId);
				i.putExtra("EXPIRATION", expiration);
				setResult(Activity.RESULT_OK, i);
				finish();
			}
		}
		Log.d(TAG, "onActivityResult end");
	}

	boolean flashOn = false;
	String scanType = "DAICKSFEI";
	String city;
	int point;
	@Override
	public void onResume() {
		Log.d(TAG, "onResume start");
		super.onResume();
		initCameraAndView();

		Log.d(TAG, "onResume end");
	}

	void initCameraAndView() {
		// A new CameraManager2 is built on every resume because onPause closed the previous one's
		// driver.
		cameraManager = new CameraManager2(getApplication());

		viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
		viewfinderView.setCameraManager(cameraManager);

		captureHandler = null;
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

		// Reset state to start listening again.
		feedbackManager.updatePrefs();
		inactivityTimer.onResume();

		// Check if the calling Activity passed any hints to the camera
		Intent intent = getIntent();
		// Formats are reset to null, so CaptureHandler gets null formats; characterSet is null
		// unless the launching intent has a CHARACTER_SET extra.
		decodeFormats = null;
		characterSet = null;
		characterSet = intent.getStringExtra("CHARACTER_SET");

		// Install the callback and wait for surfaceCreated() to init the camera.
		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		if (hasSurface) {
			// The activity was paused but not stopped, so the surface still exists. Therefore
			// surfaceCreated() won't be called, so init the camera here.
			initCamera2(surfaceHolder);
		} else {
			// Install the callback and wait for surfaceCreated() to init the camera.
			surfaceHolder.addCallback(this);
		}
	}

	private void showCameraErrorDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.app_name));
		builder.setMessage(getString(R.string.msg_camera_framework_bug));
		builder.setPositiveButton(R.string.button_ok, new DialogCloseListener(this));
		builder.setOnCancelListener(new DialogCloseListener(this));
		builder.show();
	}
	/**
	 * Draws onto the barcode bitmap in place, so the bitmap must be mutable. Two points give a
	 * line of width 4. Four points for UPC_A or EAN_13 give two lines with the paint's default
	 * width. Any other count gives dots of width 10. Every coordinate is multiplied by
	 * scaleFactor, so point (50, 80) with factor 2 lands at (100, 160).
	 */
	private void drawResultPoints(Bitmap barcode, float scaleFactor, Result rawResult) {
		ResultPoint[] points = rawResult.getResultPoints();
		if (points != null && points.length > 0) {
			Canvas canvas = new Canvas(barcode);
			Paint paint = new Paint();
			paint.setColor(getResources().getColor(R.color.qr_result_points));
			if (points.length == 2) {
				paint.setStrokeWidth(4.0f);
				drawResultLine(canvas, paint, points[0], points[1], scaleFactor);
			} else if (points.length == 4 &&
					(rawResult.getBarcodeFormat() == BarcodeFormat.UPC_A ||
							rawResult.getBarcodeFormat() == BarcodeFormat.EAN_13)) {
				// Hacky special case -- draw two lines, for the barcode and metadata
				drawResultLine(canvas, paint, points[0], points[1], scaleFactor);
				drawResultLine(canvas, paint, points[2], points[3], scaleFactor);
			} else {
				paint.setStrokeWidth(10.0f);
				for (ResultPoint point : points) {
					if (point != null) {
						canvas.drawPoint(scaleFactor * point.getX(), scaleFactor * point.getY(), paint);
					}
				}
			}
		}
	}
	/**
	 * Draws nothing if either end point is missing.
	 */
	private static void drawResultLine(Canvas canvas, Paint paint, ResultPoint a, ResultPoint b, float scaleFactor) {
		if (a != null && b != null) {
			canvas.drawLine(scaleFactor * a.getX(),
					scaleFactor * a.getY(),
					scaleFactor * b.getX(),
					scaleFactor * b.getY(),
					paint);
		}
	}

	public void handleDecode(Result rawResult, Bitmap barcode, float scaleFactor) {
		Log.d(TAG, "handleDecode");
		inactivityTimer.onActivity();
		// A null bitmap skips the beep and the point drawing, but the text is still parsed below.
		boolean fromLiveScan = (barcode != null);
		if (fromLiveScan) {
			feedbackManager.playBeepSoundAndVibrate();
			drawResultPoints(barcode, scaleFactor, rawResult);
		}

		if (rawResult != null) {
			Code code = CodeParser.parse(rawResult.getText());
			// A null parse or any non-activation code shows a toast and restarts the preview after
			// 2000 ms, so scanning resumes without user action.
			if (!startVerifyActivity(code)) {
				Toast toast = Toast.makeText(this, "亲， 不认识这个二维码哦", Toast.LENGTH_SHORT);
				toast.show();
				restartPreviewDelayed(2000);
			}
		}
	}
	/**
	 * Returns true only after launching verification with request code 1204 for a non-null code of
	 * type 1; the caller relies on false to restart the preview.
	 */
	boolean startVerifyActivity(Code code) {
		if (code == null) {
			return false;
		}
		// only activation codes (type 1) can be verified
		if (code.type == 1) {
			Intent intent = new Intent(ActivateCodeActivity.this, ActivateCodeVerifyActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("ACTION", "VERIFY_CODE");
			bundle.putParcelable("CODE", code);
			if ("CIFAEWFE".equals(scanType)) {
				bundle.putString("VERIFY_TYPE", "CIFKSFESFD");
				bundle.putString("CITY", city);
				bundle.putInt("POINT", point);
			}
			else {
				bundle.putString("VERIFY_TYPE", "FDJAFICFE");
				if (!TextUtils.isEmpty(city)) {
					bundle.putString("CITY", city);
					bundle.putInt("POINT", point);
				}
			}

			intent.putExtra("bundle", bundle);
			startActivityForResult(intent, 1204);
			return true;
		}
		return false;
	}
	/**
	 * Posts qr_restart_preview to the capture handler after the delay; does nothing while the
	 * handler is null, for example after onPause or a failed camera open.
	 */
	public void restartPreviewDelayed(long delayMS) {
		if (captureHandler != null) {
			captureHandler.sendEmptyMessageDelayed(R.id.qr_restart_preview, delayMS);
		}
	}

	public void drawViewfinder() {
		viewfinderView.clearResultBitmap();
	}

	ViewfinderView getViewfinderView() {
		return viewfinderView;
	}

	CameraManager2 getCameraManager() {
		return cameraManager;
	}

	public Handler getCaptureHandler() {
		return captureHandler;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// A null holder is only logged here; initCamera2 then throws IllegalStateException for it.
		if (holder == null) {
			Log.e(TAG, "*** WARNING *** surfaceCreated() gave us a null surface!");
		}
		// Guards against opening the camera twice if surfaceCreated fires while a surface is
		// already recorded.
		if (!hasSurface) {
			hasSurface = true;
			initCamera2(holder);
		}
	}
	private void initCamera2(SurfaceHolder surfaceHolder) {
		if (surfaceHolder == null) {
			throw new IllegalStateException("No SurfaceHolder provided");
		}
		// An already open camera returns early and keeps the existing handler, which covers a
		// surface callback that arrives after initCameraAndView already opened it.
		if (cameraManager.isOpen()) {
			Log.w(TAG, "initCamera() while already open -- late SurfaceView callback?");
			return;
		}
		try {
			cameraManager.openDriver(surfaceHolder);
			// The handler is created once per camera open; onPause clears it so the next open
			// builds a new one.
			if (captureHandler == null) {
				captureHandler = new CaptureHandler(this, decodeFormats, decodeHints, characterSet, cameraManager);
			}
		} catch (IOException ioe) {
			Log.w(TAG, ioe);
			showCameraErrorDialog();
		} catch (RuntimeException e) {
			Log.w(TAG, "Unexpected error initializing camera", e);
			showCameraErrorDialog();
		}
	}
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// do nothing
	}
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Clearing the flag makes the next initCameraAndView register the callback and wait for a
		// new surface instead of opening the camera directly.
		hasSurface = false;
	}
}
