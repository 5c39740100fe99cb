/*
 * Verifies a QR code with the purchase API and shows the outcome, taking the code either from the
 * launching Intent or from an image the user picks. onCreate reads the start Bundle, then either
 * calls verifyCode directly or opens an image chooser. The chooser's result arrives in
 * onActivityResult, which resolves it to a file path, decodes it with decodeQrFile and parses it
 * before calling verifyCode. verifyCode packs verifyType, city and point into ActivateParams and
 * runs ActivateTask. Its background step calls the API, and its onPostExecute sets the status
 * texts and which of the three buttons show. The login button launches LoginActivity, and the
 * cancel button hands resultIntent back to the caller.
 */
package com.teltania.android.app_core.qr;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.BaseAppCompatActivity;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.activity.LoginActivity;
import com.teltania.android.app_core.api.ApiErrors;
import com.teltania.android.app_core.api.ApiResult;
import com.teltania.android.app_core.api.PurchaseApi;
import com.teltania.android.app_core.api.RestApiBase;
import com.teltania.android.app_core.dao.CityDao;
import com.teltania.android.app_core.payment.PaymentSummary;

import java.util.ArrayList;
import java.util.Map;

/**
 * 二维码优惠券验证页面
 */
public class ActivateCodeVerifyActivity extends BaseAppCompatActivity {
    final static String TAG="ActivateCodeVerifyActivity";

    /**
     * Passed to QRCodeReader.decode; it is left null, so the reader runs with its default
     * settings.
     */
    private Map<DecodeHintType, ?> decodeHints = null;

    /**
     * Replaced in onCreate by the VERIFY_TYPE extra; verifyCode compares it with "CIFKSFESFD" to
     * choose between a city purchase without login and login-mode activation.
     */
    String verifyType = "FDJAFICFE";
    /**
     * City name from the CITY extra; an empty value makes login-mode verification skip the city
     * purchase step.
     */
    String city;
    /**
     * Taken from the POINT extra, 12 when absent, and sent as pointValue with the city purchase.
     */
    int point;

    TextView statusText;
    TextView contentText;
    Button loginButton;
    Button primaryButton;
    Button cancelButton;

    /**
     * Built only by a successful ActivateTask, with PACKAGE_ID and EXPIRATION extras; the cancel
     * button returns it with result code 1, or returns code 1 alone while it is null.
     */
    Intent resultIntent = null;


    /**
     * Input for one ActivateTask run, filled by verifyCode. hasCity with a non-empty cityName asks
     * for a city purchase first; loginMode decides whether a failed city purchase ends the task or
     * falls through to reseller-code activation.
     */
    class ActivateParams {
        Code code = null;

        boolean hasCity = false;
        String cityName;
        int pointValue;

        boolean loginMode = false;
    }
    /**
     * Outcome handed from doInBackground to onPostExecute: status 0 is success with purchase set,
     * 1 is a rejected or unreadable code, and 2 is any other failure. errorCode is set only from
     * an InvalidCouponException.
     */
    class ActivateResult {
        int status;
        int errorCode;
        PaymentSummary purchase;
        String title = "";
        String message = "";
    }
    /**
     * Runs the API calls off the UI thread and applies the result on the UI thread; onPostExecute
     * writes to the activity's view fields, so the task must start after onCreate has bound them.
     */
    class ActivateTask extends AsyncTask <ActivateParams, Object, ActivateResult> {
        @Override
        protected ActivateResult doInBackground(ActivateParams... params0) {
           // verifyCode passes exactly one ActivateParams, so only the first element is read.
           ActivateParams params = params0[0];

           ActivateResult result = new ActivateResult();
            // Check correct QR Code
            Code code = params.code;
            // A null code, for example a missing CODE parcelable, is reported as an invalid QR
            // code without any API call.
            if (code == null) {
                result.status = 1;
                result.title = "无效的二维码";
                result.message = "";
                return result;
            }

            // First check is qr code is our code.
            if (code.type == 1) {
                // City purchase path. On success it builds a local PaymentSummary whose only order
                // number is the city name, so onPostExecute unlocks that city through CityDao;
                // count and timestamp are 0, and these become the PACKAGE_ID and EXPIRATION
                // extras.
                if (params.hasCity && !TextUtils.isEmpty(params.cityName)) {
                    try {
                        PurchaseApi.purchaseCityByResellerCode(params.code.payload, params.cityName, params.pointValue);
                        result.status = 0;
                        PaymentSummary purchase = new PaymentSummary();
                        purchase.orderNos = new ArrayList<>();
                        purchase.orderNos.add(params.cityName);

                        purchase.count = 0;
                        purchase.timestamp = 0;
                        result.purchase = purchase;
                        result.errorCode = 0;
                        result.title = "二维码扫描成功";
                        result.message = "解锁" + params.cityName + "所有景点语音讲解";
                        return result;
                    } catch (ApiErrors.ApiException2 e) {
                        Log.e(TAG, "Error activate code", e);
                        // Outside login mode a failure ends the task here; in login mode the
                        // exception is only logged, and execution falls through to the
                        // reseller-code activation below.
                        if (!params.loginMode) {
                            if (e instanceof ApiErrors.InvalidCouponException) {
                                result.status = 1;
                                result.errorCode = ((ApiErrors.InvalidCouponException) e).getCode();
                                result.title = "二维码扫描失败";
                                result.message = "无效的二维码(代码:"+result.errorCode+")";
                            } else {
                                result.status = 2;
                                result.title = "操作失败";
                                result.message = "请稍后重试";
                            }
                            return result;
                        }
                    }
                }
                // Login-mode activation sends the app's package name, a fixed 1, the device id and
                // the code payload. Title and message come from the server response or from the
                // InvalidCouponException rather than from fixed strings.
                if (params.loginMode) {
                    try {
                        String pkg = AppContext.getInstance().getApp().getPackageName();
                        String deviceToken = RestApiBase.getDeviceId();
                        ApiResult<PaymentSummary> apiResult = PurchaseApi.activateResellerCode(pkg, 1, deviceToken, params.code.payload);
                        // A response without data counts as failure (status 2) even though no
                        // exception was thrown.
                        if (apiResult != null && apiResult.data != null) {
                            result.status = 0;
                            result.purchase = apiResult.data;
                            result.title = apiResult.msgUserSubject;
                            result.message = apiResult.msgUserContent;
                            return result;
                        } else {
                            Log.e(TAG,"Error activate code");
                            result.status = 2;
                            result.title = "操作失败";
                            result.message = "";
                            return result;
                        }
                    } catch (ApiErrors.ApiException2 error2) {
                        Log.e(TAG,"Error activate code", error2);
                        if (error2 instanceof ApiErrors.InvalidCouponException) {
                            result.status = 1;
                            ApiErrors.InvalidCouponException e2 = (ApiErrors.InvalidCouponException) error2;
                            result.errorCode = e2.getCode();
                            result.title = e2.getErrorTitle();
                            result.message = e2.getErrorMessage();
                        } else {
                            result.status = 2;
                            result.title = "操作错误";
                            result.message = "";
                        }
                        return result;
                    }
                } else {
                    // Reached only when loginMode is false and the city purchase was not tried,
                    // meaning hasCity is false or cityName is empty; from verifyCode this happens
                    // with verifyType "CIFKSFESFD" and an empty city.
                    result.status = 2;
                    result.title = "操作失败";
                    result.message = "请稍后重试";
                    return result;
                }
            } else {
                // Any code type other than 1 is rejected as an invalid QR code without an API
                // call.
                result.status = 1;
                result.title = "无效的二维码";
                result.message = "";
                return result;
            }
        }

        @Override
        protected void onPostExecute(ActivateResult result) {
            // Chooses the buttons from status. Success leaves only the cancel button, relabelled
            // as confirm, so leaving the screen goes through its listener and returns
            // resultIntent.
            if (result.status == 0) {
                //成功
                statusText.setText(result.title);
                contentText.setText(result.message);

                // Each order number is passed to CityDao.purchaseCity; on the city path that is
                // just the one city name.
                for (String orderNo : result.purchase.orderNos) {
                    CityDao.purchaseCity(orderNo);
                }

                resultIntent = new Intent();
                resultIntent.putExtra("PACKAGE_ID", result.purchase.count);
                resultIntent.putExtra("EXPIRATION", result.purchase.timestamp);

                primaryButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.VISIBLE);
                cancelButton.setText("确认");
                loginButton.setVisibility(View.GONE);

            } else if (result.status == 1) {
                // Error code 10015 shows the login button in place of retry, and sets result code
                // 1 with a new local Intent rather than the resultIntent field.
                if (result.errorCode == 10015) {
                    //需要登录才能使用
                    Intent resultIntent = new Intent();
                    ActivateCodeVerifyActivity.this.setResult(1, resultIntent); //需要登录

                    loginButton.setVisibility(View.VISIBLE);
                    statusText.setText(result.title);
                    contentText.setText(result.message);

                    primaryButton.setVisibility(View.GONE);
                    cancelButton.setVisibility(View.VISIBLE);
                    cancelButton.setText("取消");
                    loginButton.setVisibility(View.VISIBLE);

                } else {
                    statusText.setText(result.title);
                    contentText.setText(result.message);

                    primaryButton.setVisibility(View.VISIBLE);
                    primaryButton.setText("重试");
                    cancelButton.setVisibility(View.VISIBLE);
                    cancelButton.setText("取消");
                    loginButton.setVisibility(View.GONE);
                }
            } else if (result.status == 2) {
                statusText.setText(result.title);
                contentText.setText(result.message);

                primaryButton.setVisibility(View.VISIBLE);
                primaryButton.setText("重试");
                cancelButton.setVisibility(View.VISIBLE);
                cancelButton.setText("取消");
                loginButton.setVisibility(View.GONE);
            } else {
                // doInBackground produces only statuses 0, 1 and 2; any other value is shown like
                // a failure, with retry and cancel.
                statusText.setText(result.title);
                contentText.setText(result.message);

                primaryButton.setVisibility(View.VISIBLE);
                primaryButton.setText("重试");
                cancelButton.setVisibility(View.VISIBLE);
                cancelButton.setText("取消");
                loginButton.setVisibility(View.GONE);
            }
        }
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode) {
            // Request code 1203 is the image chooser started by onCreate for the PICK_FILE action.
            case 1203: //选择二维码图片

                if (resultCode == Activity.RESULT_OK) {
                    String filePath = null;

                    // First asks the returned URI for its MediaStore DATA column. Only when a row
                    // exists but the column is null does it fall back to UriPathResolver, so a
                    // null cursor or an empty result leaves filePath null and ends in the
                    // unrecognized-code message.
                    String[] proj = { MediaStore.Images.Media.DATA };
                    Cursor actualimagecursor = this.getContentResolver().query(data.getData(),proj,null,null,null);
                    if(actualimagecursor != null && actualimagecursor.moveToFirst()) {
                        int actual_image_column_index = actualimagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        filePath = actualimagecursor.getString(actual_image_column_index);
                        if(filePath == null){
                            filePath = UriPathResolver.getFilePath(getApplicationContext(), data.getData());
                        }
                    }
                    // Closed outside the moveToFirst check, so a cursor with no rows is released
                    // too.
                    if (actualimagecursor != null) {
                        actualimagecursor.close();
                    }

                    // Continue scanning this image
                    if (!TextUtils.isEmpty(filePath)) {
                        Result result = decodeQrFile(filePath);
                        if (result != null) {
                            Code code = CodeParser.parse(result.getText());

                            // A decoded text that CodeParser cannot turn into a Code is handled
                            // like an image with no QR code.
                            if (code != null) {
                                verifyCode(code);
                                return;
                            }
                        }
                    }
                    // Reached when the path is empty, the image holds no readable QR code, or
                    // parsing fails; contentText is left unchanged.
                    statusText.setText("无法识别的二维码");

                    primaryButton.setVisibility(View.VISIBLE);
                    primaryButton.setText("重试");
                    cancelButton.setVisibility(View.VISIBLE);
                    cancelButton.setText("取消");
                    loginButton.setVisibility(View.GONE);
                } else {
                    // Backing out of the chooser finishes with RESULT_CANCELED, since there is
                    // nothing to verify.
                    ActivateCodeVerifyActivity.this.setResult(Activity.RESULT_CANCELED);
                    ActivateCodeVerifyActivity.this.finish();
                }
                break;
            // Request code 1204 comes from the login button; only result code 1 is handled, and
            // any other result leaves the screen as it was.
            case 1204: //登录成功后的回调接口
                if (resultCode == 1) {
                    //登录成功
                    statusText.setText("登录成功");
                    contentText.setText("");

                    primaryButton.setVisibility(View.VISIBLE);
                    primaryButton.setText("重新扫描二维码");
                    cancelButton.setVisibility(View.VISIBLE);
                    cancelButton.setText("取消");
                    loginButton.setVisibility(View.GONE);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activate_code_verify);

        statusText = (TextView) findViewById(R.id.textViewStatus);
        statusText.setText("二维码验证中...");

        primaryButton = (Button ) findViewById(R.id.buttonAction);
        // Starts hidden and is revealed by the result handlers; whatever its label, a click
        // finishes with RESULT_CANCELED.
        primaryButton.setVisibility(View.INVISIBLE);
        primaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivateCodeVerifyActivity.this.setResult(Activity.RESULT_CANCELED);
                ActivateCodeVerifyActivity.this.finish();
            }
        });

        contentText = (TextView) findViewById(R.id.textViewContent);
        contentText.setText("");

        cancelButton = (Button ) findViewById(R.id.buttonCancel);
        cancelButton.setVisibility(View.GONE);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //取消, 发送result给上级
                if (resultIntent != null) {
                    ActivateCodeVerifyActivity.this.setResult(1, resultIntent);
                } else {
                    ActivateCodeVerifyActivity.this.setResult(1);
                }
                ActivateCodeVerifyActivity.this.finish();
            }
        });
        loginButton = (Button) findViewById(R.id.buttonLogin);
        loginButton.setVisibility(View.GONE);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //开始登录
                Intent intent = new Intent(ActivateCodeVerifyActivity.this, LoginActivity.class);
                // Request code 1204 routes the login outcome to onActivityResult.
                ActivateCodeVerifyActivity.this.startActivityForResult(intent, 1204);
            }
        });


        // 得到传递过来的Code
        Intent startIntent = this.getIntent();

        // The launching Intent must carry its parameters in a Bundle under the "bundle" extra,
        // since the getString calls below read from it directly.
        Bundle params = startIntent.getBundleExtra("bundle");
        verifyType = params.getString("VERIFY_TYPE", "FDJAFICFE");

        String action = params.getString("ACTION", "");
        city = params.getString("CITY", "");
        point = params.getInt("POINT", 12);

        // Only the VERIFY_CODE and PICK_FILE actions start work; any other action leaves the
        // initial verifying text with every button hidden.
        if ("VERIFY_CODE".equals(action)) {
            Code code = params.getParcelable("CODE");
            verifyCode(code);

        } else if ("PICK_FILE".equals(action)) {
            //action "选择二维码图片"
            Intent intent = new Intent();

            // Below API 19 ACTION_GET_CONTENT is used, because ACTION_OPEN_DOCUMENT exists only
            // from API 19 on.
            if(Build.VERSION.SDK_INT < 19) {
                intent.setAction(Intent.ACTION_GET_CONTENT);
            } else {
                intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
            }

            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, "选择二维码图片"), 1203);
        }
    }

    /**
     * Decodes a QR code from an image file. It returns null for an empty path, or when no code is
     * found or the code fails checksum or format checks. A bounds-only pass reads the height, then
     * the image is decoded at roughly 200 pixels tall. For example, a 1000-pixel image gives
     * 1000/200 = 5, which BitmapFactory rounds down to the power of two 4, about 250 pixels. A
     * 150-pixel image gives 0, which is raised to 1.
     */
    protected Result decodeQrFile(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return null;
        }
        // Calculate inSampleSize from the decoded bounds
        Result result = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight without
        // allocating pixels, so _bmp from this call is replaced below.
        Bitmap _bmp = BitmapFactory.decodeFile(filePath, options);
        options.inJustDecodeBounds = false;
        int max_size = 200;
        int sx = (int) (options.outHeight/(float)max_size);
        if (sx > 0) {
            options.inSampleSize = sx;
        } else {
            options.inSampleSize = 1;
        }

        _bmp = BitmapFactory.decodeFile(filePath, options);

        // Now start scanning
        try
        {
            // The bitmap is wrapped as a luminance source and binarized with HybridBinarizer
            // before QRCodeReader searches it for a single QR code.
            BitmapLuminanceSource source = new BitmapLuminanceSource(_bmp);
            BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
            QRCodeReader _reader = new QRCodeReader();
            result = _reader.decode(binaryBitmap, decodeHints);
        }
        catch(NotFoundException e)
        {
            Log.d(TAG, "error decode file", e);
        }
        catch (ChecksumException e) {
            Log.d(TAG,"error decode file", e);
        }
        catch (FormatException e) {
            Log.d(TAG,"error decode file", e);
        }
        return result;
    }

    /**
     * Chooses between the two verification modes, and each call starts a new ActivateTask.
     * verifyType "CIFKSFESFD" buys the city without login and always sets hasCity, even with an
     * empty city. Any other type runs login-mode activation and adds the city purchase only when
     * city is non-empty.
     */
    void verifyCode(Code code) {
        if ("CIFKSFESFD".equals(verifyType)) {
            ActivateParams params = new ActivateParams();
            params.code = code;
            params.loginMode = false;
            params.hasCity = true;
            params.cityName = city;
            params.pointValue = point;
            new ActivateTask().execute(params);

        } else {
            ActivateParams params = new ActivateParams();
            params.code = code;
            params.loginMode = true;
            if (!TextUtils.isEmpty(city)) {
                params.hasCity = true;
                params.cityName = city;
                params.pointValue = point;
            } else {
                params.hasCity = false;
            }
            new ActivateTask().execute(params);
        }
    }
    /**
     * Turns a document, content or file URI from the image picker into a filesystem path. It
     * either queries the provider's _data column or reads the path directly, and returns null when
     * neither yields a path.
     */
    public static class UriPathResolver {
        /**
         * Get path from Uri object.
         *
         */
        public static String getFilePath(Context context, Uri uri) {

            // Document URIs are checked only from API 19, where DocumentsContract exists.
            final boolean needToCheckUri = Build.VERSION.SDK_INT >= 19;
            Uri contentUri = null;
            // Document URIs exist from KITKAT (API 19) on
            if (needToCheckUri && DocumentsContract.isDocumentUri(context, uri)) {
                if (isExternalStorageDocument(uri)) {
                    final String docId = DocumentsContract.getDocumentId(uri);
                    // External storage document ids look like "primary:DCIM/a.jpg". Only the
                    // primary volume is mapped, giving the external storage directory plus
                    // "/DCIM/a.jpg"; other volumes fall through to null.
                    final String[] split = docId.split(":");
                    if ("primary".equalsIgnoreCase(split[0])) {
                        return Environment.getExternalStorageDirectory() + "/" + split[1];
                    }
                } else if (isDownloadsDocument(uri)) {
                    final String id = DocumentsContract.getDocumentId(uri);
                    // The document id is parsed as a long and appended to the public downloads
                    // URI; a non-numeric id makes Long.valueOf throw NumberFormatException.
                    return queryDataColumn(context,
                            ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id)),
                            null, null);
                } else if (isMediaDocument(uri)) {
                    final String docId = DocumentsContract.getDocumentId(uri);
                    // Media document ids have the form type:id; "image:42" queries the external
                    // images table with _id = 42. A type other than image, video or audio leaves
                    // contentUri null for the query.
                    final String[] split = docId.split(":");
                    final String type = split[0];

                    if ("image".equals(type)) {
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    } else if ("video".equals(type)) {
                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    } else if ("audio".equals(type)) {
                        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    }

                    return queryDataColumn(context, contentUri, "_id=?", new String[]{
                            split[1]
                    });
                }
            } else if ("content".equalsIgnoreCase(uri.getScheme())) {
                // Plain content URIs are queried directly for their _data column.
                return queryDataColumn(context, uri, null, null);
            } else if ("file".equalsIgnoreCase(uri.getScheme())) {
                return uri.getPath();
            }
            return null;
        }

        /**
         * Returns the _data column of the first matching row, or null when the query gives no
         * cursor or no rows; the finally block closes the cursor on both the return and exception
         * paths.
         */
        public static String queryDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
            Cursor cursor = null;
            final String column = "_data";
            final String[] projection = {
                    column
            };
            try {
                cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs,
                        null);
                if (cursor != null && cursor.moveToFirst()) {
                    final int index = cursor.getColumnIndexOrThrow(column);
                    return cursor.getString(index);
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
            return null;
        }

        /**
         * The three authority checks identify the system providers for external storage, downloads
         * and media documents, which getFilePath handles with different id formats.
         */
        public static boolean isExternalStorageDocument(Uri uri) {
            return "com.android.externalstorage.documents".equals(uri.getAuthority());
        }

        public static boolean isDownloadsDocument(Uri uri) {
            return "com.android.providers.downloads.documents".equals(uri.getAuthority());
        }

        public static boolean isMediaDocument(Uri uri) {
            return "com.android.providers.media.documents".equals(uri.getAuthority());
        }
    }
}
