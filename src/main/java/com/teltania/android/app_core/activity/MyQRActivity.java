/*
 * Shows the user's referral QR code, built from a code that is fetched from the server once and
 * then kept in AppContext's cached share text. With a cached code the bitmap is drawn at once in
 * onCreate. Otherwise a loading dialog is shown and a QrTask asks UserApi for the code in the
 * background. Its onPostExecute draws and caches the code, or offers a dialog that retries the
 * task or closes the screen. Both paths draw through createQrBitmap on the main thread.
 */
package com.teltania.android.app_core.activity;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.api.ApiErrors;
import com.teltania.android.app_core.api.UserApi;
import com.teltania.android.app_core.dialog.LoadingDialog;
import com.teltania.android.app_core.model.User;
import com.teltania.android.app_core.util.WebNavigator;

import java.util.HashMap;
import java.util.Map;

public class MyQRActivity extends AppCompatActivity {

    ImageView qrImageView = null;
    /**
     * Set each time a QrTask is started, and dismissed when that task finishes.
     */
    LoadingDialog progressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_qr);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyQRActivity.this.finish();
            }
        });

        qrImageView = findViewById(R.id.imageViewQR);
        String qrData = AppContext.getInstance().getCachedShareText();
        // An empty cached text counts as no code, so null and "" both trigger a fetch.
        if (TextUtils.isEmpty(qrData)) {
            progressDialog = LoadingDialog.create(this, "正在生成二维码，请稍候", false, null);
            QrParams qrParams = new QrParams();
            QrTask task = new QrTask();
            task.execute(qrParams);
        } else {
            // createQrBitmap returns null on failure, which leaves the image view empty.
            Bitmap qrBitmap = createQrBitmap(qrData);
            qrImageView.setImageBitmap(qrBitmap);
        }

        View helpView = findViewById(R.id.textViewHelp);
        helpView.setClickable(true);
        helpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebNavigator.openWebPage(MyQRActivity.this, "推荐奖励规则说明", "http://m.app.example/app/helpMyQR");
            }
        });
    }

    /**
     * Returns null, logging the cause, if any step throws, including a failing encode.
     */
    Bitmap createQrBitmap(String qrData) {
        try {
            Map<EncodeHintType, Object> hintMap = new HashMap<EncodeHintType, Object>();
            // The UTF-8 hint sets the character set of the encoded text.
            hintMap.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            int qrcodeSize = 300;
            // The code is appended to a fixed URL prefix, so the scanned content is a link rather
            // than the bare code; 300 is the requested size in pixels for both sides.
            BitMatrix byteMatrix = new MultiFormatWriter().encode("http://m.app.example?agcode=" + qrData, BarcodeFormat.QR_CODE, qrcodeSize, qrcodeSize, hintMap);

            // Width and height are read back from the matrix instead of reusing 300.
            int HEIGHT = byteMatrix.getHeight();
            int WIDTH = byteMatrix.getWidth();

            Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.RGB_565);
            for (int x = 0; x < WIDTH; x++) {
                for (int y = 0; y < HEIGHT; y++) {
                    // Each matrix cell becomes one black or white pixel, about 90,000 setPixel
                    // calls at 300 by 300.
                    bitmap.setPixel(x, y, byteMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            return bitmap;
        } catch (Exception e) {
            Log.d("MyQRActivity", "error", e);
            return null;
        }
    }

    /**
     * Carries no data; the task reads everything it needs from AppContext.
     */
    static class QrParams {

    }

    /**
     * status 0 means success, and only then is content set; 1 covers every failure.
     */
    class QrResult {
        int status;
        String content;
    }

    /**
     * Inner, not static, so onPostExecute can reach the activity's dialog, image view and
     * isFinishing.
     */
    class QrTask extends AsyncTask<QrParams, Object, QrResult> {

        @Override
        protected QrResult doInBackground(QrParams... qrParams) {
            QrParams p = qrParams[0];
            QrResult result = new QrResult();
            try {
                User user = AppContext.getInstance().getUser();
                // Without a signed-in user there is no login token to send, so the task fails
                // early.
                if (user == null) {
                    Log.e("MyQRActivity", "Not login");
                    result.status = 1;
                    return result;
                }
                String agCode = UserApi.generateDeviceQrCode(user.getLoginToken());
                // An empty reply from the server counts as a failure, just like an exception.
                if (TextUtils.isEmpty(agCode)) {
                    Log.e("MyQRActivity", "empty qr");
                    result.status = 1;
                    return result;
                }
                result.status = 0;
                result.content = agCode;
            } catch (ApiErrors.ApiException e) {
                Log.e("MyQRActivity", "error create user qr", e);
                result.status = 1;
                return result;
            }
            return result;
        }

        @Override
        protected void onPostExecute(QrResult result) {
            // A screen that was left shows nothing more; a code that came is still cached.
            boolean left = isFinishing() || isDestroyed();
            // The dialog is only dismissed while the activity is still alive.
            if (progressDialog != null && !left) {
                progressDialog.dismiss();
            }
            if (result.status == 0) {
                Bitmap qrBitmap = createQrBitmap(result.content);
                qrImageView.setImageBitmap(qrBitmap);
                // The bitmap is drawn before the code is cached; once cached, a later visit skips
                // the network call entirely.
                AppContext.getInstance().setCachedShareText(result.content);
            } else if (!left) {
                // The failure dialog is only built for a live activity, since it needs a valid
                // window.
                AlertDialog.Builder builder = new AlertDialog.Builder(MyQRActivity.this);
                builder.setTitle("生成二维码失败");
                builder.setMessage("无法为您生成二维码，请确保您的手机网络通畅");
                builder.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retry repeats the onCreate fetch with a fresh dialog and a new task,
                        // because an AsyncTask can run only once.
                        progressDialog = LoadingDialog.create(MyQRActivity.this, "正在生成二维码，请稍候", false, null);
                        QrParams qrParams = new QrParams();
                        QrTask task = new QrTask();
                        task.execute(qrParams);
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MyQRActivity.this.finish();
                    }
                });
                // Not cancellable, so the user must either retry or leave the screen.
                builder.setCancelable(false);
                builder.show();
            }
        }
    }
}
