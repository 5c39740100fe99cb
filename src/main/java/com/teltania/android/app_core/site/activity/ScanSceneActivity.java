/*
 * Runs a camera screen that scans a photo to match it against a site's scenes. In onCreate the
 * code picks a back camera that outputs JPEG. surfaceCreated then chooses a capture size, builds a
 * one-slot ImageReader and opens the camera; onOpened leads to createCaptureSession, and
 * onConfigured leads to createCameraPreview. A shutter tap captures a still into the reader.
 * onImageAvailable decodes a scaled bitmap, writes it to a file and starts a SceneScanTask. The
 * task's callbacks post messages to ScanHandler on the main looper, which drives the progress
 * dialog. The handler then finishes with a scene, shows a picker or resumes the preview.
 */
package com.teltania.android.app_core.site.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.teltania.android.app_core.BaseAppCompatActivity;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.task.SceneScanTask;
import com.teltania.android.app_core.model.UserEvent;
import com.teltania.android.app_core.dialog.DialogFactory;
import com.teltania.android.app_core.dialog.LoadingDialog;
import com.teltania.android.app_core.scenematch.SceneScanMatchPickerDialog;
import com.teltania.android.app_core.userevent.UserEventManager;
import com.teltania.android.app_core.util.Logger;
import com.teltania.android.app_core.util.ResourcePaths;
import com.teltania.android.app_core.site.model.Scene;
import com.teltania.android.app_core.site.model.Site;
import com.teltania.android.app_core.view.CameraPreviewFinderView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ScanSceneActivity extends BaseAppCompatActivity implements SurfaceHolder.Callback, ImageReader.OnImageAvailableListener, SceneScanTask.ScanListener, SensorEventListener, SceneScanMatchPickerDialog.ScenePickListener {
	private static final String TAG = "ScanSceneActivity";

	// 发给handler的消息类型
	private static final int MSG_CANCELED = 1;
	private static final int MSG_STARTED = 2;
	private static final int MSG_SUBMITTED = 3;
	private static final int MSG_SUBMIT_FAILED = 4;
	private static final int MSG_POLL_STARTED = 5;
	private static final int MSG_COMPLETED = 6;
	private static final int MSG_POLL_FAILED = 7;
	private static final int MSG_FAILED = 8;
	private static final int MSG_PROGRESS = 9;
	/**
	 * MSG_PROGRESS_INTERNAL is posted only by ScanHandler itself, to advance the local progress
	 * ramp between task reports; MSG_PROGRESS carries a percent in arg1.
	 */
	private static final int MSG_PROGRESS_INTERNAL = 10;

	Site site;
	ArrayList<Scene> scenes;
	CameraPreviewFinderView finderView = null;
	LoadingDialog progressDialog = null;
	SceneScanMatchPickerDialog matchDialog = null;
	SceneScanTask recognitionTask = null;
	Handler handler = null;
	/**
	 * Set by processCapturedBitmap; MSG_COMPLETED logs the auto-select user event only while this
	 * is non-null.
	 */
	Bitmap capturedBitmap = null;
	/**
	 * Set by the submitted, polling, progress and completed callbacks, and cleared by start,
	 * cancel and submit failure; user events use it as their target.
	 */
	String currentTaskId = null; // 当前匹配的任务
	
	private CameraManager cameraManager = null;
	private CameraDevice cameraDevice = null;
	private CameraCaptureSession captureSession = null;
	private ImageReader imageReader;
	private CaptureRequest previewRequest = null;
	/**
	 * Written only by onSensorChanged, as one of 0, 90, 180 or 270, and read only when building
	 * the still capture's JPEG orientation.
	 */
	private int deviceOrientation = 0; //手机的旋转角度，0表示未旋转
	
	private String cameraId = null;
	
	/**
	 * 当前后置相机支持的SENSOR_INFO_ACTIVE_ARRAY_SIZE
	 */
	private Rect activeArraySize = null;

	
	/**
	 * 当前后置相机支持的最大放大倍数
	 */
	private float maxZoom = 0;
	
	/**
	 * 预览Surface
	 */
	SurfaceView surfaceView;
	
	View zoomInView; // 放大
	View zoomOutView; // 缩小
	ImageView scanImageView; // 拍照识别图标
	
	/**
	 * Chosen in surfaceCreated; onImageAvailable reads its short side to decide how far to
	 * downscale the decoded JPEG.
	 */
	private Size captureSize = null; // 相机拍照的大小
	
	/**
	 * Shown in the loading dialog as out of 100 and capped at 99. Reset to 0 for each capture;
	 * both the local ramp and task reports can raise it.
	 */
	private int progress = 0;

	public ScanSceneActivity() {
		super("ScanSceneActivity");
	}


	
	/**
	 * Called when the shutter is tapped, so zoom and shutter taps can't send new requests while a
	 * capture or recognition is pending; restartPreview turns them back on.
	 */
	private void disableControls() {
		zoomInView.setClickable(false);
		zoomOutView.setClickable(false);
		scanImageView.setClickable(false);
	}
	
	private void enableControls() {
		zoomInView.setClickable(true);
		zoomOutView.setClickable(true);
		scanImageView.setClickable(true);
	}
	
	 /**
	  * Adds the sensor's mount angle to the device rotation rounded to the nearest 90, negated for
	  * a front lens. Example: a back sensor at 90 with device 260 gives (260+45)/90*90 = 270, then
	  * (90+270+360)%360 = 0.
	  */
	 private int computeJpegOrientation(CameraCharacteristics c, int deviceRotation) {
		    int sensorOrientation=c.get(CameraCharacteristics.SENSOR_ORIENTATION);
		    deviceRotation = ((deviceRotation + 45) / 90 * 90);
			boolean facingFront = c.get(CameraCharacteristics.LENS_FACING)==CameraCharacteristics.LENS_FACING_FRONT;
			if (facingFront) {
				deviceRotation = -deviceRotation;
			}
			
		    return (sensorOrientation + deviceRotation + 360) % 360;
		  }

	/**
	 * 通知相机不可用
	 */
	private void showCameraError(String msg) {
		DialogFactory.createCustomDialog(this, R.drawable.icon_logo_error, "启动相机失败", msg, null, "确认", false, 
				
				new Dialog.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						if (DialogInterface.BUTTON_POSITIVE == arg1) {
							finish();
						}
					}
				}
				).show();;
	}


	
	/**
	 * Stops the repeating preview so the view holds still, then sends one still request aimed only
	 * at the ImageReader. The request uses the same crop region as the preview, so the photo
	 * matches what was zoomed. The result comes back through onImageAvailable, and the preview
	 * stays stopped until restartPreview.
	 */
	private void captureStillPicture() {
		if (null == cameraDevice) {
			return;
		}
		try {
			// This is the CaptureRequest.Builder that we use to take a picture.
			stopRepeating();
			final CaptureRequest.Builder captureBuilder =
					cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
			captureBuilder.addTarget(imageReader.getSurface());

			// Use the same AE and AF modes as the preview.
			captureBuilder.set(CaptureRequest.CONTROL_AF_MODE,
					CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
			captureBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
			
			// Centers a crop of the active array shrunk by zoomRatio. Example: with a 4000x3000
			// array at 2x, the crop is 2000x1500 starting 1000 and 750 in from the left and top.
			if (null != activeArraySize) {
				 // 设置裁剪区域 
		          int activeW = activeArraySize.width(); 
		          int activeH = activeArraySize.height(); 
		          int cropW = Math.round((float)activeW*1f/zoomRatio); 
		          int cropH = Math.round((float)activeH*1f/zoomRatio); 
		          int cropLeft = activeArraySize.left+(activeW-cropW)/2; 
		          int cropTop = activeArraySize.top+(activeH-cropH)/2; 
		          Rect cropRegion= new Rect(cropLeft, cropTop, cropLeft + cropW, cropTop + cropH); 
		          captureBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);
		          Logger.debug(TAG, "preview crop region:" + cropRegion.toString());

			}
		
			// The orientation comes from the accelerometer-derived deviceOrientation, so the JPEG
			// is rotated to match how the phone was held.
			CameraCharacteristics characteristics =cameraManager.getCameraCharacteristics(cameraDevice.getId());
			captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, computeJpegOrientation(characteristics, deviceOrientation));

			// No capture callback is given; the only sign of success is the image landing in the
			// reader.
			captureSession.capture( captureBuilder.build(), null,  null);
		} catch (CameraAccessException e) {
			Logger.error(TAG, "exception", e);
		}
	}
	
	
	/**
	 * Digital zoom factor, where 1 shows the whole active array. Zoom taps step it by 0.2 between
	 * 1 and maxZoom, and both preview and still requests read it.
	 */
	private float zoomRatio = 1f;
	/**
	 * Needs both a device and a configured session, and returns quietly otherwise. It runs once
	 * from onConfigured and again on every zoom tap. Each run builds a fresh request with the
	 * current crop, replaces the repeating request and keeps it in previewRequest for
	 * restartPreview.
	 */
	protected void createCameraPreview() {
		 Logger.debug(TAG, "createCameraPreview");

		  if (null == cameraDevice) {
			  Logger.debug(TAG, "mCameraDevice is null, ignore createCameraPreview");
	            return;
	        }
		  if (null == captureSession) {
			  Logger.debug(TAG, "mCameraCaptureSession is null, ignore createCameraPreview");
	            return;
	        }
	        try {
	        	
	        
	            CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
	            // Only the preview surface is a target, so repeating frames never reach the
	            // ImageReader; only still captures fill it.
	            builder.addTarget(surfaceView.getHolder().getSurface());
	            
				builder.set(CaptureRequest.CONTROL_AF_MODE,
	                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
				builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
				  CameraCharacteristics characteristics =cameraManager.getCameraCharacteristics(cameraDevice.getId());
					builder.set(CaptureRequest.JPEG_ORIENTATION, computeJpegOrientation(characteristics, 0));

				//判断当前后置相机支持SENSOR_INFO_ACTIVE_ARRAY_SIZE，调整预览画面显示的区域，以达到放大或者缩小预览画面的效果 
				if (null != activeArraySize) {
					 // 设置裁剪区域 
			          int activeW = activeArraySize.width(); 
			          int activeH = activeArraySize.height(); 
			          int cropW = Math.round((float)activeW*1f/zoomRatio); 
			          int cropH = Math.round((float)activeH*1f/zoomRatio); 
			          int cropLeft = activeArraySize.left+(activeW-cropW)/2; 
			          int cropTop = activeArraySize.top+(activeH-cropH)/2; 
			          Rect cropRegion= new Rect(cropLeft, cropTop, cropLeft + cropW, cropTop + cropH); 
			          Logger.debug(TAG, "createCameraPreview, crop rect:" + cropRegion);
			          builder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);
			          Logger.debug(TAG, "preview crop region:" + cropRegion.toString());
				}
				
	            // Stored so restartPreview can resume the preview without rebuilding it after a
	            // capture.
	            previewRequest = builder.build();
	            captureSession.setRepeatingRequest( previewRequest,
	                    null, null);
	        } catch (CameraAccessException e) {
	        	Logger.error(TAG, "exception", e);
	        }
	}
	/**
	 * Both the preview surface and the reader surface must be in the session at creation, because
	 * camera2 requests may only target surfaces the session was built with. If configuring fails
	 * it is only logged and captureSession stays null, so shutter and zoom taps keep returning
	 * early.
	 */
	protected void createCaptureSession() {
		try {
			cameraDevice.createCaptureSession(Arrays.asList(surfaceView.getHolder().getSurface(), imageReader.getSurface()),
					
					new CameraCaptureSession.StateCallback(){

						@Override
						public void onConfigureFailed(
								CameraCaptureSession session) {
							 Logger.debug(TAG, "createCaptureSession.onConfigureFailed");
						}

						@Override
						public void onConfigured(
								CameraCaptureSession session) {
							 Logger.debug(TAG, "createCaptureSession.onConfigured");
							 // The session must be stored before createCameraPreview, which
							 // returns early while captureSession is null.
							 captureSession = session;
							 createCameraPreview();

						}
				
					},null);
		} catch (CameraAccessException e) {
			Logger.error(TAG, "exception", e);
		}
		
	}
	
	/**
	 * A task with no id is treated as a plain failure, so the handler dismisses the dialog and
	 * resumes the preview.
	 */
	@Override
	public void onEmptyTaskId() {
		Message msg = handler.obtainMessage(MSG_FAILED);
		handler.sendMessage(msg);
	}
	

	@Override
	public void onPollFailed(String taskId) {
		Message msg = handler.obtainMessage(MSG_POLL_FAILED);
		msg.obj = taskId;
		handler.sendMessage(msg);
	}

	/**
	 * The task id is stored before posting, so events the user triggers from the dialog or picker
	 * are tagged with this task.
	 */
	@Override
	public void onPollingStarted(String taskId) {
		currentTaskId = taskId;
		Message msg = handler.obtainMessage(MSG_POLL_STARTED);
		msg.obj = taskId;
		handler.sendMessage(msg);
	}

	/**
	 * Builds the picker the first time. After that it reuses the same dialog by dismissing it,
	 * swapping in the new scenes, setting the suggest-online flag and showing it again.
	 */
	void showMatchDialog(List<Scene> scenes, boolean showUpload) {
		if (matchDialog == null) {
			matchDialog = SceneScanMatchPickerDialog.showPicker(this, site, scenes, this,"为您找到以下可能匹配的内容\n请选择点击打开","以上都不是, 再拍一下试试");
			matchDialog.setSuggestOnlineVisible(showUpload);
		}else {
			matchDialog.dismiss();
			matchDialog.showScenes(scenes);
			matchDialog.setSuggestOnlineVisible(showUpload);
			matchDialog.show();
		}
	}
	
	/**
	 * 用户放弃在匹配结果中选择，重新拍照
	 * @param matchedScenes
	 */
	@Override
	public void onPickCancelled(List<Scene> matchedScenes) {
		Logger.debug(TAG, "no match clicked");
		if (currentTaskId != null) {
			UserEvent e = new UserEvent();
			e.setEventName("scene_scan_selection");
			e.setTarget(currentTaskId);
			e.setTarget2("none");
			UserEventManager.getInstance().addEvent(e);
			UserEventManager.getInstance().uploadPending();
		}
		restartPreview();
	}

	/**
	 * Returns RESULT_OK with an extra named "bundle" holding the SITE_ID and SCENE_ID ints. Both
	 * dialogs are dismissed before finish so neither outlives the activity.
	 */
	void finishWithScene(Scene scene) {
		Logger.debug(TAG, "finishWithSceneSelected");
		Intent i = new Intent();
		Bundle bundle = new Bundle();
		bundle.putInt("SITE_ID", site.getSiteId());
		bundle.putInt("SCENE_ID", scene.getId());
		
		i.putExtra("bundle", bundle);
		setResult(Activity.RESULT_OK, i);
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		if (matchDialog != null) {
			matchDialog.dismiss();
		}
		finish();
	}
	
	/**
	 * 处理拍照图片
	 * @param bitmap
	 */
	boolean processCapturedBitmap(Bitmap bitmap) {
		Logger.debug(TAG, "processCapturePaintRemote");
		File tempFile = ResourcePaths.newCameraFile();
		
		
		try {
			FileOutputStream outputStream = new FileOutputStream(tempFile);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
			outputStream.close();
		} catch (IOException e) {
			Toast.makeText(this, "对不起，无法识别，请重试", Toast.LENGTH_LONG).show();
			return true;
		}
		
		progress = 0;
		if (progressDialog == null) {
			// The cancel button is hidden on reuse and shown again only on MSG_POLL_STARTED, so
			// the user can cancel only once polling has begun.
			progressDialog = LoadingDialog.create(this, "正在分析照片，请稍后...", false, cancelListener);
		} else {
			progressDialog.dismiss();
            progressDialog.hideCancelButton();
			progressDialog.show();
		}
		this.capturedBitmap = bitmap;
		// Falls back to user id 0 when no user is signed in.
		int userId = 0;
		if (AppContext.getInstance().getUser() != null)
			userId = AppContext.getInstance().getUser().getUserId();
		
		// Kept so the dialog's cancel listener and onDestroy can cancel the task.
		recognitionTask = SceneScanTask.startScan(this.site.getSiteId(), userId, AppContext.getInstance().getSyncManager().getLatestLocation(), tempFile, this);
		return false;
	}

	
	/**
	 * 重新开启预览画面
	 */
	void restartPreview() {
		finderView.reset();

		try {
			// 重新显示预览画面
			if (captureSession != null)
				captureSession.setRepeatingRequest(previewRequest, null, null);
		} catch (CameraAccessException e) {
        	Logger.error(TAG, "exception", e);
		}
		enableControls();

	}

	/**
	 * Assumes captureSession is set; it is reached through the shutter tap, which returns early
	 * while the session is null.
	 */
	void stopRepeating() {
		try {
			captureSession.stopRepeating();
		} catch (CameraAccessException e) {
        	Logger.error(TAG, "exception", e);
		}
		
	}

	
	/**
	 * Logs the picker's option and the chosen scene id against the current task before returning
	 * the scene.
	 */
	@Override
	public void onScenePicked(List<Scene> matchedScenes, int option, Scene scene) {
		if (currentTaskId != null) {
			UserEvent e = new UserEvent();
			e.setEventName("scene_scan_selection");
			e.setTarget(currentTaskId);
			e.setTarget2(option);
			e.setTarget3(scene.getId());
			UserEventManager.getInstance().addEvent(e);
			UserEventManager.getInstance().uploadPending();
		}
		finishWithScene(scene);
	}

	/**
	 * Clears the task id so later events aren't tagged with the cancelled task.
	 */
	@Override
	public void onCancelled(String taskId) {
		currentTaskId = null;
		Message msg = handler.obtainMessage(MSG_CANCELED);
		msg.obj = taskId;
		handler.sendMessage(msg);
	}

	@Override
	public void onStarted() {
		currentTaskId = null;
		Message msg = handler.obtainMessage(MSG_STARTED);
		handler.sendMessage(msg);
	}
	
	/**
	 * Packs the result into a Bundle under taskId, matches and duration_ms, the same keys
	 * MSG_COMPLETED reads back.
	 */
	@Override
	public void onCompleted(String taskId, ArrayList<Integer> scenes, long takenMillis) {
		currentTaskId = taskId;
		Message msg = handler.obtainMessage(MSG_COMPLETED);
		Bundle data = new Bundle();
		data.putString("taskId", taskId);
		data.putIntegerArrayList("matches", scenes);
		data.putLong("duration_ms", takenMillis);
		msg.setData(data);
		handler.sendMessage(msg);
	}

	/**
	 * The failure event is only queued here; it is not followed by uploadPending.
	 */
	@Override
	public void onSubmitFailed() {
		currentTaskId = null;
		
		UserEvent e = new UserEvent();
		e.setEventName("scene_scan_submission_failed");
		e.setTarget(site.getSiteId());
		UserEventManager.getInstance().addEvent(e);
		
		Message msg = handler.obtainMessage(MSG_SUBMIT_FAILED);
		handler.sendMessage(msg);
	}

	@Override
	public void onTaskSubmitted(String taskId) {
		currentTaskId = taskId;
		Message msg = handler.obtainMessage(MSG_SUBMITTED);
		msg.obj = taskId;
		handler.sendMessage(msg);
	}

	@Override
	public void onProgress(String taskId, int percent) {
		currentTaskId = taskId;
		Message msg = handler.obtainMessage(MSG_PROGRESS);
		msg.obj = taskId;
		msg.arg1 = percent;
		handler.sendMessage(msg);
	}
	
	/**
	 * Attached to the loading dialog, so cancelling that dialog cancels the running recognition
	 * task.
	 */
	DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			if (recognitionTask != null)
				recognitionTask.cancel();
		}
	};
	
	
	/**
	 * Expects an extra named "bundle" with a SITE parcelable and a SCENE_LIST array list. It picks
	 * the camera id here but leaves opening the camera to surfaceCreated, which needs the surface
	 * to exist.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		setContentView(R.layout.activity_scan_scene);
		
		// The handler runs on the main looper; surfaceCreated also passes it to the ImageReader
		// and camera callbacks, so those run on the UI thread.
		handler = new ScanHandler(this.getMainLooper());
		
		Bundle bundle = getIntent().getBundleExtra("bundle");
		this.site = bundle.getParcelable("SITE");
		scenes = bundle.getParcelableArrayList("SCENE_LIST");
		
		scanImageView = (ImageView)findViewById(R.id.imageViewScan);
		scanImageView.setClickable(true);
		scanImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Taps before the session is configured are ignored.
				if (captureSession == null)
					return;
				// disable controls during scanning
				disableControls();
				captureStillPicture();
			}
		});
		
		finderView = (CameraPreviewFinderView)findViewById(R.id.cameraPreviewFinderView);

		
		View imageViewClose = (View)findViewById(R.id.imageViewClose);
		imageViewClose.setClickable(true);
		imageViewClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setResult(Activity.RESULT_CANCELED);
				if (progressDialog != null)
					progressDialog.dismiss();
				if (matchDialog != null)
					matchDialog.dismiss();
				finish();
			}
		});
		
		zoomInView = (View)findViewById(R.id.layoutZoomIn);
		zoomInView.setClickable(true);
		zoomInView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (captureSession == null) {
					return;
				}
				// A maxZoom of 0 means the camera reported no digital zoom, so both zoom buttons
				// do nothing.
				if (maxZoom <= 0) {
					return;
				}
				// Each tap adds 0.2, clamped at maxZoom. With maxZoom 4, the ratio goes 1.0, 1.2
				// and so on up to 4.0, and createCameraPreview re-crops each time.
				zoomRatio += 0.2;
				if (zoomRatio > maxZoom) {
					zoomRatio = maxZoom;
				}
				createCameraPreview();
			}
		});
		
		zoomOutView = (View)findViewById(R.id.layoutZoomOut);
		zoomOutView.setClickable(true);
		zoomOutView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (captureSession == null) {
					return;
				}
				if (maxZoom <= 0) {
					return;
				}
				// Steps back by 0.2 but never below 1, the full field of view.
				zoomRatio -= 0.2;
				if (zoomRatio < 1) {
					zoomRatio = 1;
				}
				createCameraPreview();
			}
		});
		
		surfaceView = (SurfaceView)findViewById(R.id.surfaceView);
		SurfaceHolder holder = surfaceView.getHolder();
		// Registering the callback makes surfaceCreated, not onCreate, the place where the camera
		// is opened.
		holder.addCallback(this);
		holder.setKeepScreenOn(true);
		
		String[] texts = new String[] {"请将下方的方框套住展品中心部位",
		"对准后点击屏幕下方拍照按钮开始识别",
		"(此功能需要网络才能使用)"
		};
		
		finderView.setDescription(texts);
		
		cameraManager = (CameraManager) this.getSystemService(Context.CAMERA_SERVICE);
		 
		/**
		 *  支持重力传感器，用来监控重力变化
		 */
		sensorManager = (SensorManager)this.getSystemService(Context.SENSOR_SERVICE);


		/**
		 * 找到一个支持JPEG格式，并且使用后置摄像头的摄像头
		 */
        try {
        	if (null!=cameraManager) {
        	    for (String cameraId : cameraManager.getCameraIdList()) {
        	          CameraCharacteristics characteristics
        	                  = cameraManager.getCameraCharacteristics(cameraId);
        	          
        	          Logger.debug(TAG, "check camera for id:" + cameraId);
        	          Integer cameraFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
        	          if (cameraFacing == null) {
        	        	  continue;
        	          }
        	          // 只使用后置相机
        	          if (cameraFacing.intValue()!=CameraCharacteristics.LENS_FACING_BACK) {
        	        	  continue;
      	          	  }
        	          Logger.debug(TAG, "camera facing: " + cameraFacing);
        	          
        	          StreamConfigurationMap map = characteristics.get(
        	                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        	          if (map != null) {
        	        	  int[] formats = map.getOutputFormats();
        	        	  if (formats != null) {
        	        		  for (int format : formats) {
        	        			  Logger.debug(TAG, "support format: " + format);
        	        			  if (format == ImageFormat.JPEG) {
        	        				  this.cameraId = cameraId;
        	        				  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	        	        				  // On API 23 and up, the torch is turned off on the
	        	        				  // chosen camera if it has a flash. A failure there is
	        	        				  // only logged and does not stop camera selection.
	        	        				  Boolean available = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE); 
	        	        	        	  if  (available != null && available) {
	        	        	        		  try {
											cameraManager.setTorchMode(this.cameraId, false);
	        	        	        		  }
	        	        	        		  catch(Exception e) {
	        	        	        			  Logger.error(TAG, "KDexception", e);
	        	        	        		  }
	        	        	        	  }
        	        				  }
        	        	        		
        	        				  break;
        	        			  }
        	        		  }
        	        	  }
        	          }
        	          
        	        
        	    }
        	}
        }catch(Exception e) {
        	Logger.error(TAG, "KDException", e);
        }
        
        // With no suitable camera, the error dialog closes the screen on confirm, and
        // surfaceCreated returns early because cameraId is null.
        if (this.cameraId == null) {
        	showCameraError("无法使用您的手机相机进行拍摄， 请确认打开相机权限");
        }
        
        
	}

	/**
	 * Cancels an unfinished recognition so it doesn't keep running after the screen is gone.
	 */
	@Override
	protected void onDestroy() {
		if (recognitionTask != null)
			recognitionTask.cancel();
		super.onDestroy();
	}

	
	/**
	 * Runs on the handler's looper. It copies the JPEG bytes from plane 0 and closes the image
	 * right away, since the reader holds only one image. Decoding scales by 480 over the capture's
	 * short side: a 1920x1080 capture decodes to about 853x480. Captures with a short side of 480
	 * or less decode at full size.
	 */
	@Override
	public void onImageAvailable(ImageReader reader) {
        Image image = reader.acquireNextImage();
        Logger.debug(TAG, "onImageAvailable, image size:" + image.getWidth() + "," + image.getHeight());
        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);
       image.close();
        
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        int THUMB_SIZE = 480;
        if (THUMB_SIZE < Math.min(captureSize.getWidth(),captureSize.getHeight())) {
        	decodeOptions.inDensity = Math.min(captureSize.getWidth(),captureSize.getHeight());
        	decodeOptions.inTargetDensity = THUMB_SIZE;
        }
        Logger.debug(TAG, "surface width:" + surfaceView.getWidth());
    	Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, decodeOptions);
    	finderView.showBitmap(bitmap);

       Logger.debug(TAG, "onPictureTaken, bitmap size:" + bitmap.getWidth() + "," + bitmap.getHeight());
        // A true result means the file could not be written, so the preview and controls are
        // restored at once instead of waiting for the task.
        if (processCapturedBitmap(bitmap)) {
			finderView.reset();
			restartPreview();
        	enableControls();
    	}
	}
	/**
	 * Stops accelerometer updates while paused; onResume registers them again at normal delay.
	 */
	protected void onPause() {
		super.onPause();
		if (sensorManager != null)
			sensorManager.unregisterListener(this);
		
	}
	protected void onResume() {
		super.onResume();
		if (sensorManager != null) {
			Sensor defaultSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			
			sensorManager.registerListener(this, defaultSensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
		
	}
	private SensorManager sensorManager;
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}
	/**
	 * Sets the orientation only when one axis reads above 6 and the other below 4; otherwise, as
	 * when the phone lies flat or is tilted diagonally, the last value is kept. Example: x=9 and
	 * y=1 give 270, x=-9 gives 90, y=9 gives 0 and y=-9 gives 180.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			float x = event.values[0];
			float y = event.values[1];
			float SENSOR_SENSITIVITY = 6;
			
			if (Math.abs(x) > SENSOR_SENSITIVITY && Math.abs(y) < 4) {
				if (x > SENSOR_SENSITIVITY) {
					deviceOrientation = 270;
				}
				else {
					deviceOrientation = 90;
				}
			}
			else if (Math.abs(y) > SENSOR_SENSITIVITY && Math.abs(x) < 4) {
				if (y > SENSOR_SENSITIVITY) {
					deviceOrientation = 0;
				}
				else {
					deviceOrientation = 180;
				}
			}
		}
		
	}

	
	/**
	 * Turns task callbacks and its own progress ticks into UI changes on the main looper, ignoring
	 * everything once the activity is finishing or destroyed.
	 */
	class ScanHandler extends Handler {
		public ScanHandler(Looper looper) {
			super(looper);
		}
		public void handleMessage(Message msg) {
			// A closed page takes no more task results.
			if (isFinishing() || isDestroyed())
				return;
			Toast toast;
			
			Bundle bundle=null;
			switch(msg.what) {
			
				// Shows the cancel button, starts the local progress ramp after one second and
				// shows 0 right away.
				case MSG_POLL_STARTED: {
					progressDialog.showCancelButton();
					if (progressDialog != null && progressDialog.isShowing()) {
						Message progressMessage = handler.obtainMessage(MSG_PROGRESS_INTERNAL);
						handler.sendMessageDelayed(progressMessage, 1000);
						progressMessage = handler.obtainMessage(MSG_PROGRESS);
						progressMessage.arg1 = 0;
						handler.sendMessage(progressMessage);
					}

					break;
				}
				// Maps each returned id to the first scene in scenes with that id, keeping the
				// server's order and skipping unknown ids. Exactly one match is logged and
				// returned at once; otherwise the picker shows at most the first nine, with the
				// upload suggestion hidden. An empty or missing list shows a toast, logs "no
				// client matches" and resumes the preview.
				case MSG_COMPLETED:
					bundle = msg.getData();
					String taskId = bundle.getString("taskId");
					long millis = bundle.getLong("duration_ms");
					ArrayList<Integer> matchedScenes = bundle.getIntegerArrayList("matches");
					progressDialog.dismiss();
					if (matchedScenes != null && matchedScenes.size() > 0) {
						
						List<Scene> matchedScenesList = new ArrayList<Scene>();
						for(int sceneId:matchedScenes) {
							for(Scene scene: scenes) {
								if (scene.getId()==sceneId) {
									matchedScenesList.add(scene);
									break;
								}
							}
						}
						
						if (matchedScenesList.size() == 1) {
							if (capturedBitmap != null) {
								UserEvent e = new UserEvent();
								e.setEventName("scene_scan_selection");
								e.setTarget(taskId);
								e.setTarget2("one client match, auto select");
								e.setTarget3(matchedScenesList.get(0).getId());
								UserEventManager.getInstance().addEvent(e);
								UserEventManager.getInstance().uploadPending();
							}
							finishWithScene(matchedScenesList.get(0));
						}
						else {
							// subList is a view over the first min(size, 9) matches, not a copy.
							List<Scene> dialogSceneList = matchedScenesList.subList(0, Math.min(matchedScenesList.size(), 9));
							showMatchDialog(dialogSceneList, false);
						}
					}
					else {
						Toast.makeText(ScanSceneActivity.this, "对不起， 没有找到对应的讲解", Toast.LENGTH_LONG).show();
						if (currentTaskId != null) {
							UserEvent e = new UserEvent();
							e.setEventName("scene_scan_selection");
							e.setTarget(currentTaskId);
							e.setTarget2("no client matches");
							UserEventManager.getInstance().addEvent(e);
							UserEventManager.getInstance().uploadPending();
						}
						
						// back to capture image again
						restartPreview();
					}
					break;
					
				case MSG_SUBMIT_FAILED:
					if (progressDialog != null)
						progressDialog.dismiss();
					Toast.makeText(ScanSceneActivity.this, "拍照识别操作失败，请稍后重试", Toast.LENGTH_LONG).show();
					// back to capture image again
					restartPreview();
					break;
				case MSG_FAILED:
					if (progressDialog != null)
						progressDialog.dismiss();
					Toast.makeText(ScanSceneActivity.this, "拍照识别执行失败，请稍后重试", Toast.LENGTH_LONG).show();
					// back to capture image again
					restartPreview();
					break;
				case MSG_CANCELED:
					if (progressDialog != null)
						progressDialog.dismiss();
					
					// back to capture image again
					restartPreview();
					break;
				// Each tick raises progress by one and schedules the next tick with a delay that
				// grows in steps. From the first tick at 1 s it reaches 99 after about 15.6 s in
				// total, and stops there because the delay stays 0. Ticks also stop once the
				// dialog is hidden, and task reports that push progress higher shorten the ramp.
				case MSG_PROGRESS_INTERNAL: {
					progress++;
					int delay = 0;
					if (progressDialog != null && progressDialog.isShowing()) {
						if (progress < 50)
							delay = 100;
						else if (progress < 60)
							delay = 150;
						else if (progress < 70)
							delay = 200;
						else if (progress < 80)
							delay = 150;
						else if (progress < 90)
							delay = 200;
						else if (progress < 99)
							delay = 300;
						Message progressMessage;
						if (delay > 0) {
							progressMessage = handler.obtainMessage(MSG_PROGRESS_INTERNAL);
							handler.sendMessageDelayed(progressMessage, delay);
						}
						progressMessage = handler.obtainMessage(MSG_PROGRESS);
						progressMessage.arg1 = progress;
						handler.sendMessage(progressMessage);
					}
					break;
				}
					
				// Progress only moves forward and is capped at 99, so the bar never shows
				// complete; the dialog is dismissed when a result arrives instead.
				case MSG_PROGRESS: {
					if (progressDialog != null && progressDialog.isShowing()) {
						Logger.debug(TAG, String.format("remote scene scan progress %1$d", msg.arg1));
						if (msg.arg1 > progress)
							progress = msg.arg1;
						if (progress > 99)
							progress = 99;
						progressDialog.setProgress(progress, 100);
					}
					break;
					}
					
				
				case MSG_POLL_FAILED:
					toast = Toast.makeText(ScanSceneActivity.this, "操作失败，请稍后重试", Toast.LENGTH_SHORT);
					toast.show();
					if (progressDialog != null)
						progressDialog.dismiss();
					// back to capture image again
					restartPreview();
					break;
					
				// Submission and start need no UI change here; the dialog is already showing from
				// processCapturedBitmap.
				case MSG_SUBMITTED:
					break;
				case MSG_STARTED:
					break;	
					
				default:
					break;
			}
		}
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Logger.debug(TAG, "surfaceChanged, size:" + width + "," + height);
		
	}

	/**
	 * Picks a JPEG capture size to match the finder's short-to-long ratio. Among sizes whose short
	 * side is at least 480, the smallest ratio difference wins, and ties go to the smaller short
	 * side; if none qualify, the first listed size is used. Example: for finder ratio 0.6,
	 * 1920x1080 (0.5625, off by 0.0375) beats 1600x1200 (0.75). It then sizes the view, builds the
	 * reader and opens the camera.
	 */
	@SuppressLint("MissingPermission")
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Logger.debug(TAG, "surfaceCreated, frame:" + holder.getSurfaceFrame().toString());
		if (cameraId==null){
			return;
		}
		int surfaceWidth = Math.min(surfaceView.getWidth(), surfaceView.getHeight());
		int surfaceHeight = Math.max(surfaceView.getHeight(), surfaceView.getWidth());
		
		int finderViewWidth = Math.min(finderView.getWidth(), finderView.getHeight());
		int finderViewHeight = Math.max(finderView.getWidth(), finderView.getHeight());
		float finderViewRatio = (float)finderViewWidth*1f/(float)finderViewHeight;
		Logger.debug(TAG, "preview size, width:" + surfaceWidth + ", height:" + surfaceHeight +",ratio:" + finderViewRatio);
		try {
			CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
			StreamConfigurationMap map = characteristics.get(
	                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
	        if (map != null) {
	      	  int[] formats = map.getOutputFormats();
	            for (int format : formats) {
	          	  Logger.debug(TAG, "support format: " + format);
	          	  if (format == ImageFormat.JPEG) {
	          		  Size[] sizes = map.getOutputSizes(format);
	          		  Size selectedSize = null;
	          		  float shortRatio = 1000f;
	          		  int shortSide = 999999;
	          		  Size firstSize = null;
	          		  for(Size s : sizes) {
	          			  if (firstSize == null) {
	          				  firstSize = s;
	          			  }
	          			  // select a size for our usage
	          			  // 1. keep ratio consistent
	          			  // 2. camera is large enough, at least 480*xxx
	          			  // 3. prefer smaller size
	          			  float ratio;
	          			  int tempShortSide;
	          			  if (s.getHeight() > s.getWidth()) {
	          				  ratio = s.getWidth()*1f/s.getHeight();
	          				  tempShortSide = s.getWidth();
	          			  }
	          			  else {
	          				  ratio = s.getHeight()*1f/s.getWidth();
	          				  tempShortSide = s.getHeight();
	          			  }
	          			  
	          			  float diff = Math.abs(ratio - finderViewRatio);
	          			  if (tempShortSide >= 480) {
		          			  if (diff < shortRatio)  {
		          				  shortRatio = diff;
		          				  shortSide = tempShortSide;
		          				  selectedSize = s;
		          			  }
		          			  else if (diff == shortRatio) {
		          				  if (tempShortSide < shortSide) {
		          					  shortSide = tempShortSide;
		          					  selectedSize = s;
		          				  }
		          			  }
	          			  }
		          		  Logger.debug(TAG, " format supported size: " + s.toString() +",ratio:" + ratio);
	          		  }
	          		  if (selectedSize == null) {
	          			selectedSize = firstSize;
	          		  }
	          		  if (selectedSize == null) {
	          			showCameraError("你的手机无法支持拍照识别功能");
	          			return;
	          		  }
	          		  else {
	          			  Logger.debug(TAG, "find the best capture size:" + selectedSize.toString());
	          		  }
	          		  captureSize = selectedSize;
	          		
	          		  int width1;
	          		  int height1;

	          		  if (selectedSize.getWidth() > selectedSize.getHeight()) {
	          			  width1 = selectedSize.getHeight();
	          			  height1 = selectedSize.getWidth();
	          		  }else {
	          			 width1 = selectedSize.getWidth();
	          			 height1 = selectedSize.getHeight();
	          		  }
	          		  float activeRatio = width1*1f/height1;
	          		// Sets the surface buffer to the capture size so preview frames come out at
	          		// the same aspect as stills.
	          		surfaceView.getHolder().setFixedSize(selectedSize.getWidth(), selectedSize.getHeight());
	          			  
	          		// Shrinks the view from the bottom so its shape matches the capture aspect.
	          		// Example: a 1080x2000 portrait view with a 1920x1080 capture gives 2000 -
	          		// 1080/0.5625 = 80 pixels.
	          		int bottomMargin = 0;
	          		if (surfaceView.getWidth() <= surfaceView.getHeight()) {
		          		bottomMargin = Math.round(surfaceHeight - surfaceWidth * 1f / activeRatio);
	          		}
	          		else {
	          			bottomMargin = Math.round(surfaceWidth - surfaceHeight * 1f * activeRatio);
	          		}
	          		Logger.debug(TAG, "surface view margin bottom:" + bottomMargin);
	          			 // 重置SurfaceView的显示大小
		          				RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)surfaceView.getLayoutParams();
		          				p.topMargin = 0;
		          				p.rightMargin = 0;
		          				p.bottomMargin = bottomMargin;
		          				p.leftMargin = 0;
		          			  surfaceView.setLayoutParams(p);
	          		// One-image JPEG reader at the capture size; its listener is posted to the
	          		// handler, so onImageAvailable runs on the main looper.
	          		imageReader = ImageReader.newInstance(selectedSize.getWidth(), selectedSize.getHeight(),
	          	                ImageFormat.JPEG, 1);
	          	        imageReader.setOnImageAvailableListener(ScanSceneActivity.this, handler);
	          	 
	          	        
	          	        // A missing max-zoom value is stored as 0, which disables both zoom
	          	        // buttons.
	          	        Float maxZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
	          	        if (maxZoom != null) {
	          	        	Logger.debug(TAG, "camera max zoom:" + maxZoom);
	          	        	this.maxZoom = maxZoom;
	          	        }
	          	        else {
	          	        	this.maxZoom = 0;
	          	        }
	          	        
	          	        // When the active array size is null, neither preview nor capture sets a
	          	        // crop region, so zoom has no visible effect.
	          	        activeArraySize =  characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE) ;
	          	        
	          	        if (activeArraySize != null)
	          	        	Logger.debug(TAG, "SENSOR_INFO_ACTIVE_ARRAY_SIZE:" + activeArraySize.toString());
	          	 
	          	        break;  
	          	  }
	            }
	        }
			// The reader stays null when the camera lists no JPEG output, so the camera is not
			// opened.
			if (imageReader == null) {
				showCameraError("启动相机失败， 请稍后再试");
				return;
			}
			// Opens asynchronously; onOpened stores the device and builds the session. On
			// disconnect or error the device is closed and cleared, so createCameraPreview and
			// captureStillPicture then return early.
			cameraManager.openCamera(cameraId, new CameraDevice.StateCallback() {
		        @Override
		        public void onOpened(CameraDevice camera) {
		           Logger.debug(TAG, "CameraDevice onOpened");
		            //This is called when the camera is open
		          
		           cameraDevice = camera;
		           createCaptureSession();
		        }
		        @Override
		        public void onDisconnected(CameraDevice camera) {
		        	Logger.debug(TAG, "CameraDevice onDisconnected");
		            camera.close();
		            cameraDevice = null;
		        }
		        @Override
		        public void onError(CameraDevice camera, int error) {
		        	Logger.debug(TAG, "CameraDevice onError");
		            camera.close();
		            cameraDevice = null;
		        }
		    }, handler);
		} catch (CameraAccessException e) {
        	Logger.error(TAG, "exception", e);
			showCameraError("无法使用您的手机相机进行拍摄，请确保相机权限已经开启");
		}
	}

	/**
	 * Closes the session before the device. Because surfaceCreated rebuilds the reader and reopens
	 * the camera, returning to the screen starts the whole camera chain again.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Logger.debug(TAG, "surfaceDestroyed");
		holder.setKeepScreenOn(false);
		
		if (cameraId == null)
			return;
		if (captureSession != null) {
			captureSession.close();
			captureSession = null;
		}
		if (cameraDevice != null) {
			cameraDevice.close();
			cameraDevice = null;
		}
	}

}
