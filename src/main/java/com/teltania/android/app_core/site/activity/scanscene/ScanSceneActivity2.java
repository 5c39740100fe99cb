/*
 * Runs a camera screen where the user photographs an exhibit and gets back the scene it matches at
 * the site passed in by the caller. onCreate reads the site, checks camera permission and then
 * starts the camera; startCamera fills cameraProvider, camera and imageCapture asynchronously. The
 * scan button calls captureImage, which crops, scales and rotates the preview frame, writes it to
 * a JPEG file and starts a RecognitionTask with this activity as listener. Each listener callback
 * records the task id in taskId where it has one and posts a numbered Message to messageHandler.
 * MatchDialog reports the user's choice, which either finishes with SITE_ID and SCENE_ID or
 * returns to the live preview for another try.
 */
package com.teltania.android.app_core.site.activity.scanscene;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Message;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.camera.view.PreviewView;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.BaseActivity;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.model.UserEvent;
import com.teltania.android.app_core.site.model.Scene;
import com.teltania.android.app_core.site.model.Site;
import com.teltania.android.app_core.view.CameraPreviewFinderView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import p1.g_2;

import uc.AppLogger;
import uc.AvatarFileProvider;
import gd.Analytics;
import fg.DialogHelper;
import fg.ProgressDialog;
import mh.AccountManager;
import pd.RecognitionTask;
import v.MatchDialog;
import y0.b0_2;
import y0.q_2;
import y0.s0_2;
import y0.x0_2;
import y0.y_2;

public class ScanSceneActivity2 extends BaseActivity implements RecognitionTask.RecognitionListener, MatchDialog.MatchListener {
    private static final String tag="ScanSceneActivity2";

    /**
     * Request code sent by requestPermissions in onCreate; onRequestPermissionsResult acts only on
     * results carrying this same code.
     */
    private static int permissionRequestCode = 1001;
    private static final String[] cameraPermissions = new String[] {Manifest.permission.CAMERA};

    /**
     * Taken from the "SITE" parcelable in onCreate; its l() value becomes SITE_ID in the result
     * and the site argument of every analytics event and recognition request.
     */
    Site site;

    PreviewView previewView;

    View scanButton;
    View zoomInButton;
    View zoomOutButton;

    ImageView captureImageView;

    /**
     * Replaced on every capture; cancelListener calls b() on whichever task is current.
     */
    RecognitionTask recognitionTask = null;

    int captureState = 0;

    // 拍摄过程中的task Id
    String taskId = null;

    /**
     * Every recognition callback posts here instead of acting directly, using what codes 1 task
     * error, 2 cancelled, 3 task failed, 4 submit failed, 5 submitted, 6 matches found, 7 status
     * message, 8 network unavailable, 9 task submitted; ScanHandler decides what each one does.
     */
    ScanHandler messageHandler = null;

    /**
     * Given to the analysis progress dialog when it is created; the null check matters because the
     * dialog is shown before captureImage assigns recognitionTask. Buttons are re-enabled so the
     * user can shoot again.
     */
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialogInterface) {
            if (recognitionTask != null)
                recognitionTask.b();
            finderView.a();
            enableButtons();
        }
    };

    CameraPreviewFinderView finderView = null;
    ProgressDialog analysisDialog = null;
    MatchDialog matchDialog = null;

    /**
     * The three camera fields stay null until the provider future completes in startCamera, so the
     * touch and zoom handlers check camera before use.
     */
    g_2 cameraProvider = null;
    x0_2 imageCapture = null;
    y0.i_2 camera = null;
    /**
     * Kept between 0 and 1 by the zoom buttons in steps of 0.2; e.g. 0.8 plus 0.2 gives 1.0, and
     * one more tap gives 1.2, which is clamped back to 1.0.
     */
    private float zoomRatio = 0;

    /**
     * Enabled in onStart and disabled in onStop; captureImage reads its last reported angle to
     * decide how to rotate the photo.
     */
    OrientationListener orientationListener = null;

    public ScanSceneActivity2() {
        super(tag);
    }

    /**
     * Only the positive button finishes the activity, so a camera failure ends the screen once the
     * user confirms.
     */
    private void showCameraErrorDialog(String DialogMessage) {
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener () {

            @Override
            public void onClick(DialogInterface dialog, int wich) {
                if (DialogInterface.BUTTON_POSITIVE == wich) {
                    finish();
                }
            }
        };

        DialogHelper.b(this, R.drawable.icon_logo_error,
                "启动相机失败", DialogMessage, null,
                "确认", false, clickListener).show();
    }

    /**
     * Stops at the first permission not reported as PERMISSION_GRANTED; with the single CAMERA
     * entry this is one check.
     */
    private boolean hasCameraPermission() {
        boolean hasPermission = true;
        for (String permission:cameraPermissions) {
            int checkResult = f5.a_2.a(this, permission);
            if (checkResult != PackageManager.PERMISSION_GRANTED) {
                hasPermission = false;
                break;
            }
        }
        return hasPermission;
    }

    /**
     * The listener runs on the executor from f5.a_2.g(this) once the future completes, and every
     * camera failure there goes to the same error dialog.
     */
    private void startCamera() {
        final qa.a_2 cameraProviderFuture = g_2.s(this);

        cameraProviderFuture.a(new Runnable() {
            @Override
            public void run() {
                try {
                    cameraProvider = (g_2) cameraProviderFuture.get();
                    q_2 cameraSelector = new q_2.a_2()
                            .b(1)
                            .a();

                    // Unbind use cases before rebinding
                    cameraProvider.z();

                    // The first bind passes only the selector so camera exists and its
                    // camera.a().a() value can be compared with 270 before the capture object is
                    // built; the result of the later bind is not kept, so camera stays this
                    // instance.
                    camera = cameraProvider.n(ScanSceneActivity2.this, cameraSelector);

                    // 相机传感器旋转为270度时调整预览的目标旋转
                    x0_2.a_2 builder = new x0_2.a_2();
                    int prevRotation = camera.a().a();
                    if (prevRotation == 270) {
                        builder = builder.m(2);
                    }
                    imageCapture = builder.c();

                    imageCapture.g0(previewView.getSurfaceProvider());

                    cameraProvider.n(ScanSceneActivity2.this, cameraSelector, imageCapture);
                    // The preview is made visible only after both binds succeed; an exception
                    // skips it and shows the error dialog instead.
                    showPreview();
                } catch (ExecutionException | InterruptedException e) {
                    showCameraError(ScanSceneActivity2.this,"无法使用您的手机相机进行拍摄，请确保相机权限已经开启");
                } catch (IllegalArgumentException|IllegalStateException e) {
                    // 无法启动相机
                    showCameraError(ScanSceneActivity2.this,"无法使用您的手机相机进行拍摄，请确保相机权限已经开启");
                }
            }
        }, f5.a_2.g(this));
    }

    /**
     * Static wrapper so the anonymous Runnable in startCamera can open the dialog.
     */
    static void showCameraError(ScanSceneActivity2 activity, final String DialogMessage) {
        activity.showCameraErrorDialog(DialogMessage);
    }
    /**
     * Clearing taskId here means later selection clicks send no analytics event for this attempt.
     */
    @Override
    public void onTaskError(String errorDescription) {
        this.taskId = null;
        Message msg = messageHandler.obtainMessage(1);
        msg.obj = errorDescription;
        messageHandler.sendMessage(msg);
    }

    /**
     * Logs the failed submission against the site before telling the handler with code 4.
     */
    @Override
    public void onSubmitFailed() {
        this.taskId = null;
        UserEvent userEvent = new UserEvent();
        userEvent.H("scene_scan_submission_failed");
        userEvent.O(site.l());
        Analytics.a().d(userEvent);

        Message msg = messageHandler.obtainMessage(4);
        messageHandler.sendMessage(msg);
    }

    @Override
    public void onSubmitted(String refTaskId) {
        this.taskId = refTaskId;
        Message msg = messageHandler.obtainMessage(5);
        msg.obj = refTaskId;
        messageHandler.sendMessage(msg);
    }

    @Override
    public void onCancelled() {
        this.taskId = null;
        Message msg = messageHandler.obtainMessage(2);
        messageHandler.sendMessage(msg);
    }

    /**
     * Unlike onTaskError, the failed task's id is kept, so a later choice in the match dialog is
     * still logged against it.
     */
    @Override
    public void onTaskFailed(String refTaskId) {
        this.taskId = refTaskId;
        Message msg = messageHandler.obtainMessage(3);
        msg.obj = refTaskId;
        messageHandler.sendMessage(msg);
    }

    /**
     * The selection is logged with the task id, list position and scene id only while a task id is
     * known; the activity finishes with the scene either way.
     */
    @Override
    public void onSceneSelected(List matches, boolean selectFirstAsDefault, int position, Scene selectedScene) {
        if (taskId != null) {
            UserEvent userEvent = new UserEvent();
            userEvent.H("scene_scan_selection");
            userEvent.P(taskId);
            userEvent.Q(position);
            userEvent.S(selectedScene.V());
            Analytics.a().d(userEvent);

            //提交用户选择事件，快速发送
            Analytics.a().f();
        }
        finishWithScene(selectedScene);
    }

    /**
     * Returns to the live preview and re-enables the buttons so the user can retake the photo.
     */
    @Override
    public void onNoMatchClicked(List matches, boolean selectFirstAsDefault) {
        AppLogger.a(tag,"no match clicked");
        if (taskId != null) {
            UserEvent userEvent = new UserEvent();
            userEvent.H("scene_scan_selection");
            userEvent.P(taskId);
            userEvent.R("none");
            Analytics.a().d(userEvent);
            //提交用户选择事件，快速发送
            Analytics.a().f();
        }
        showPreview();
        enableButtons();
    }

    /**
     * The result uses the same "bundle" extra key that onCreate reads from the incoming intent.
     * Both dialogs are dismissed before finish so neither stays attached to the finishing
     * activity.
     */
    void finishWithScene(final Scene scene) {
        AppLogger.a(tag, "finishWithSceneSelected");
        Intent intent = new Intent();
        Bundle data = new Bundle();
        data.putInt("SITE_ID", site.l());
        data.putInt("SCENE_ID", scene.V());
        intent.putExtra("bundle", data);
        setResult(RESULT_OK, intent);
        if (analysisDialog != null)
            analysisDialog.dismiss();
        if (matchDialog != null) {
            matchDialog.dismiss();
        }
        finish();
    }
    /**
     * The dialog is built once and then reused: later calls dismiss it, load the new matches with
     * b and c, and show it again.
     */
    void showMatchDialog(List matches, boolean selectFirstAsDefault) {
        if (matchDialog == null) {
            matchDialog = MatchDialog.a(this, site, matches,
                    false, this,
                    "为您找到以下可能匹配的内容\n请选择点击打开", "以上都不是, 再拍一下试试");
            matchDialog.c(selectFirstAsDefault);
        } else {
            matchDialog.dismiss();
            matchDialog.b(matches, false);
            matchDialog.c(selectFirstAsDefault);
            matchDialog.show();
        }
    }
    /**
     * Leaves taskId unchanged and only posts code 8.
     */
    @Override
    public void onNetworkUnavailable() {
        Message msg = messageHandler.obtainMessage(8);
        messageHandler.sendMessage(msg);
    }

    /**
     * Turns the current preview frame into the recognition upload. It crops to the finder's aspect
     * ratio, scales down to the configured limit, rotates to the device angle, saves a JPEG and
     * starts recognition; every early exit re-enables the buttons that the scan click disabled.
     */
    void captureImage() {
        //拍摄的照片显示在imageView里面

        Bitmap imageBitmap = previewView.getBitmap();
        if (imageBitmap == null) {
            AppLogger.a(tag, "captureImage, can't get bitmap from preview");
            enableButtons();
            return;
        }
        int angle = orientationListener.orientation;
        int rotation = 0;
        // Buckets the last angle into quarter turns, e.g. 100 gives 90 and 300 gives 270; 330,
        // anything under 45, and the -1 OrientationEventListener reports when the device lies flat
        // all give 0.
        if (angle >= 45 && angle<135) {
            rotation = 90;
        } else if (angle >=135 && angle < 225) {
            rotation = 180;
        } else if (angle >= 225 && angle < 315) {
            rotation = 270;
        } else {
            rotation = 0;
        }



        AppLogger.a(tag, "Preview Bitmap Size:" + imageBitmap.getWidth() + ","+imageBitmap.getHeight());

        int newWidth = imageBitmap.getWidth();
        //按取景框的宽高比计算裁剪高度
        int newHeight = finderView.getHeight() * imageBitmap.getWidth() / finderView.getWidth();

        Matrix matrix = new Matrix();
        // 根据设置的最大分辨率进行缩放
        int minSm = Math.min(imageBitmap.getWidth(), newHeight);
        // When the shorter side reaches the limit from AppContext.v().w().M(), both axes scale by
        // limit/shorter side; e.g. 1080x864 with a limit of 640 scales by about 0.741 to roughly
        // 800x640, while a shorter side below the limit leaves the size unchanged.
        int maxSm = AppContext.v().w().M();
        if (minSm >= maxSm) {
            float scale = (float) maxSm / minSm;
            matrix.postScale(scale, scale);
        }

        // 按设备方向旋转图片
        if (rotation != 0) {
            // Rotation follows scaling, so 90 or 270 swaps the output's width and height.
            matrix.postRotate(rotation);
        }
        //原始的拍摄照片按照预览界面方向摆正
        Bitmap rotatedBitmap = Bitmap.createBitmap(imageBitmap,
                0, 0, newWidth, newHeight, matrix, true);

        AppLogger.a(tag,"Bitmap Size:"+rotatedBitmap.getWidth()+","+rotatedBitmap.getHeight());

        // The on-screen still and the finder get the uncropped preview bitmap, while only
        // rotatedBitmap is written to the file.
        showCapturedImage(imageBitmap);
        finderView.b(imageBitmap);

        //保存为图片文件并做匹配
        File file = AvatarFileProvider.F();
        try {
            FileOutputStream fos = new FileOutputStream(file);
            rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.close();

        } catch (IOException e) {
            // On a write failure no task is started; the screen goes back to live preview.
            Toast.makeText(this, "对不起，无法识别，请重试", Toast.LENGTH_LONG).show();
            showPreview();
            enableButtons();
            return;
        }
        //拍摄完成，将拍摄状态恢复为0并开始分析
        captureState = 0;
        // A reused dialog is dismissed, reset with b() and shown again; the first capture creates
        // it with cancelListener attached.
        if (analysisDialog != null) {
            analysisDialog.dismiss();
            analysisDialog.b();
            analysisDialog.show();
        } else {
            analysisDialog = ProgressDialog.a(this, "正在分析照片，请稍后...", false, cancelListener);
        }
        // Stays 0 when AppContext.v().z() returns null, otherwise takes that object's k() value.
        int selectedSceneId = 0;
        if (AppContext.v().z() != null)
            selectedSceneId = AppContext.v().z().k();
        // Passing this as listener routes every result of the task through the callbacks above.
        recognitionTask = RecognitionTask.a(site.l(), selectedSceneId, AccountManager.k().l(), file, this);
    }

    /**
     * Holds only the latest angle in degrees; captureImage reads it whenever a photo is taken.
     */
    static class OrientationListener extends OrientationEventListener {
        int orientation = 0;

        OrientationListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int rotation) {
            AppLogger.a(tag + ".OrientationEventListener", "onOrientationChanged:" + rotation);
            orientation = rotation;
        }
    }
    /**
     * Static accessors used by the anonymous zoom listeners to read and write the activity's
     * zoomRatio.
     */
    static float getZoomRatio(ScanSceneActivity2 activity) {
        return activity.zoomRatio;
    }

    static void setZoomRatio(ScanSceneActivity2 activity, float zoomRatio) {
        activity.zoomRatio = zoomRatio;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_scene_2);

        messageHandler = new ScanHandler(this);
        orientationListener = new OrientationListener(this);

        previewView = (PreviewView) findViewById(R.id.previewView);
        captureImageView = (ImageView) findViewById(R.id.imageViewCapture);
        // Returning true consumes ACTION_DOWN as well, which Android requires for the view to
        // receive the later ACTION_UP that triggers the camera.b().i() request.
        previewView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                AppLogger.a(tag, "mPreviewView.setOnTouchListener.onTouch, action:" + event.getAction());
                if (camera != null) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        y_2 factory = new y_2(previewView.getDisplay(), camera.a(), previewView.getWidth(), previewView.getHeight());
                        s0_2 point = factory.b(event.getX(), event.getY());

                        // The point comes from y_2 built with the view's display and size, and d
                        // is given a 5-second duration.
                        b0_2 action1 = new b0_2.a_2(point, 2).d(5L, TimeUnit.SECONDS).b();
                        camera.b().i(action1);

                        AppLogger.a(tag, "mCamera.getCameraControl().startFocusAndMetering");
                    }

                }

                return true;
            }
        });

        scanButton = findViewById(R.id.imageViewScan);
        scanButton.setClickable(true);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling first stops repeated taps from starting a second capture while one is
                // in progress.
                disableButtons();
                captureImage();
            }
        });

        zoomInButton = findViewById(R.id.layoutZoomIn);
        zoomInButton.setClickable(true);
        zoomInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (camera == null)
                    return;
                // Adding the double 0.2 and casting back to float can leave small drift, but the
                // clamp keeps the stored value at most 1.0.
                float ratio = (float)(getZoomRatio(ScanSceneActivity2.this) + 0.2);
                setZoomRatio(ScanSceneActivity2.this, ratio);
                if (ratio > 1.0f) {
                    setZoomRatio(ScanSceneActivity2.this, 1.0f);
                }
                AppLogger.a(tag, "zoom in:" + getZoomRatio(ScanSceneActivity2.this));
                camera.b().c(getZoomRatio(ScanSceneActivity2.this));
            }
        });

        zoomOutButton = findViewById(R.id.layoutZoomOut);
        zoomOutButton.setClickable(true);
        zoomOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (camera == null)
                    return;
                // Mirrors zoom in, clamping at 0 before the value is sent to camera.b().c().
                float ratio = (float)(getZoomRatio(ScanSceneActivity2.this) - 0.2);
                setZoomRatio(ScanSceneActivity2.this, ratio);
                if (ratio < 0) {
                    setZoomRatio(ScanSceneActivity2.this, 0);
                }
                AppLogger.a(tag, "zoom out:" + getZoomRatio(ScanSceneActivity2.this));
                camera.b().c(getZoomRatio(ScanSceneActivity2.this));
            }
        });

        View cameraCloseImageView = findViewById(R.id.imageViewClose);
        cameraCloseImageView.setClickable(true);
        cameraCloseImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing reports RESULT_CANCELED with no data and dismisses any open dialog
                // first.
                setResult(RESULT_CANCELED);
                if (analysisDialog!=null)
                    analysisDialog.dismiss();
                if (matchDialog!=null)
                    matchDialog.dismiss();
                finish();
            }
        });

        finderView = (CameraPreviewFinderView) findViewById(R.id.cameraPreviewFinderView);
        finderView.setDescription(new String[]{"请将下方的方框套住展品中心部位","对准后点击屏幕下方拍照按钮开始识别", "(此功能需要网络才能使用)"});

        // 获取从外部Activity传递进入的景点信息
        Intent intent = getIntent();
        Bundle data = intent.getBundleExtra("bundle");

        // Callers must supply a "bundle" extra holding a "SITE" parcelable; without the bundle,
        // data is null and onCreate throws here.
        site = (Site) data.getParcelable("SITE");
        // The camera starts only when permission is already held; otherwise it starts from
        // onRequestPermissionsResult.
        if (hasCameraPermission()) {
            startCamera();
        } else {
            requestPermissions(cameraPermissions, permissionRequestCode);
        }

    }

    @Override
    protected void onStart() {
        // Tying the listener to onStart and onStop means orientation updates arrive only while the
        // screen is visible.
        orientationListener.enable();
        super.onStart();
    }

    @Override
    protected void onStop() {
        orientationListener.disable();
        super.onStop();
    }


    @Override
    protected void onDestroy() {
        // 解绑所有相机用例
        if (cameraProvider != null)
            cameraProvider.z();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    /**
     * Switches back from the captured still to the live preview and calls finderView.a(), which
     * cancelListener also calls.
     */
    void showPreview() {
        previewView.setVisibility(View.VISIBLE);
        captureImageView.setVisibility(View.GONE);
        finderView.a();
    }

    @Override
    public void onStatusMessage(String message) {
        Message msg = messageHandler.obtainMessage(7);
        msg.obj = message;
        messageHandler.sendMessage(msg);
    }

    @Override
    public void onTaskSubmitted(String refTaskId, int queueAhead) {
        this.taskId = refTaskId;
        // The number of tasks ahead in the queue travels in arg1 and the task id travels in obj.
        Message msg = messageHandler.obtainMessage(9);
        msg.obj = refTaskId;
        msg.arg1 = queueAhead;
        messageHandler.sendMessage(msg);
    }

    @Override
    public void onMatchesFound(String refTaskId, ArrayList refMatches, long duration_ms) {
        this.taskId = refTaskId;
        // Matches use a Bundle because three values must travel together under the keys taskId,
        // matches and duration_ms.
        Message msg = messageHandler.obtainMessage(6);
        Bundle b = new Bundle();
        b.putString("taskId", refTaskId);
        b.putIntegerArrayList("matches", refMatches);
        b.putLong("duration_ms", duration_ms);
        msg.setData(b);
        messageHandler.sendMessage(msg);
    }

    /**
     * Shows the given bitmap in place of the live preview; showPreview reverses it.
     */
    void showCapturedImage(Bitmap imageBitmap) {
        captureImageView.setImageBitmap(imageBitmap);
        previewView.setVisibility(View.GONE);
        captureImageView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        AppLogger.a(tag, "onRequestPermissionsResult");
        if (requestCode == permissionRequestCode) {
            // The outcome comes from checking the permission again, not from grantResults.
            if (hasCameraPermission()) {
                startCamera();
            } else {
                showCameraErrorDialog("无法使用您的手机相机进行拍摄，请确保相机权限已经开启");
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * enableButtons restores exactly these three; the close button is never disabled, so the user
     * can always leave.
     */
    void disableButtons() {
        zoomInButton.setClickable(false);
        zoomOutButton.setClickable(false);
        scanButton.setClickable(false);
    }
    void enableButtons() {
        zoomInButton.setClickable(true);
        zoomOutButton.setClickable(true);
        scanButton.setClickable(true);
    }
}
