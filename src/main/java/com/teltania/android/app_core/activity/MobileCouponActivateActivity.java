/*
 * Unlocks content by mobile number and SMS verification code. The send button runs
 * SendVerifyCodeTask off the main thread. On success a Timer fires VerifyCodeCountdownTask every
 * second, and each tick posts the seconds left to countdownHandler, which updates the button label
 * and calls stopCountdown at zero. The submit button runs UnlockCouponTask, which activates the
 * coupon, marks each returned city purchased, and on success finishes with result 0 and a
 * CITY_LIST extra.
 */
package com.teltania.android.app_core.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.teltania.android.app_core.BaseAppCompatActivity;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.api.PurchaseApi;
import com.teltania.android.app_core.api.ApiErrors.ApiException2;
import com.teltania.android.app_core.api.ApiErrors.InvalidCouponException;
import com.teltania.android.app_core.dao.CityDao;
import com.teltania.android.app_core.task.TaskResult;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MobileCouponActivateActivity extends BaseAppCompatActivity {

    /**
     * Plain request holders and TaskResult subclasses; the tasks below set code 0 for success and
     * 1 for failure, plus a user-facing message.
     */
    class UnlockCouponRequest {
        String mobile;
        String verifyCode;
    }

    class SendVerifyCodeRequest {
        String mobile;
    }

    class UnlockCouponResult extends TaskResult<UnlockCouponRequest> {
        ArrayList<String> cityList;
    }

    class SendVerifyCodeResult extends TaskResult<SendVerifyCodeRequest> {

    }

    EditText mobileEdit;
    EditText verifyCodeEdit;
    View loadingLayout;
    Button sendVerifyButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile_coupon_activate);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Activity.RESULT_FIRST_USER equals 1, the same as the default result set at the
                // end of onCreate.
                setResult(Activity.RESULT_FIRST_USER);
                finish();
            }
        });


        mobileEdit = (EditText)findViewById(R.id.editTextMobile);
        verifyCodeEdit = (EditText)findViewById(R.id.editTextVerifyCode);


        loadingLayout = findViewById(R.id.layoutLoading);
        loadingLayout.setVisibility(View.GONE);

        Button submitButton = (Button)findViewById(R.id.buttonSubmit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitUnlock();
            }
        });

        sendVerifyButton = (Button)findViewById(R.id.buttonSendVerify);

        sendVerifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mobile = mobileEdit.getText().toString();
                // Only a blank number is rejected, and the untrimmed text is what gets sent. The
                // button stays disabled until the send fails or the countdown ends.
                if (mobile.trim().equals("")) {
                    Toast.makeText(MobileCouponActivateActivity.this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
                } else {
                    sendVerifyButton.setEnabled(false);
                    SendVerifyCodeRequest request = new SendVerifyCodeRequest();
                    request.mobile = mobile;
                    new SendVerifyCodeTask().execute(request);
                }

            }
        });

        // The result stays 1 unless an unlock succeeds, which replaces it with 0.
        setResult(1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mobileEdit.requestFocus();
        InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

            inputMgr.showSoftInput(mobileEdit, 0);
    }

    /**
     * The handler belongs to the thread that creates the activity, so timer-thread ticks update
     * the button on the UI thread. Example: the first tick runs at once and posts 29, giving the
     * label suffix "(29)"; 29 ticks later it posts 0 and stopCountdown runs.
     */
    Handler countdownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                if (((Integer)msg.obj).intValue() > 0) {
                    sendVerifyButton.setText(getString(R.string.action_send_verify_code)+"(" + msg.obj.toString() + ")");
                } else {
                    stopCountdown();
                }
            }
        }
    };

    class VerifyCodeCountdownTask extends TimerTask {
/**
 * Starts at 30 and is decremented before each post, so the first value shown is 29.
 */
int secondsLeft = 30;

        @Override
        public void run() {
            secondsLeft--;
            Message m = new Message();
            m.what = 1;
            m.obj = new Integer(secondsLeft);
            countdownHandler.sendMessage(m);
        }
    }

Timer countdownTimer;

    class SendVerifyCodeTask extends AsyncTask<SendVerifyCodeRequest, Object, SendVerifyCodeResult> {

        @Override
        protected SendVerifyCodeResult doInBackground(SendVerifyCodeRequest... params) {
            // Only the first request is used.
            SendVerifyCodeRequest request = params[0];
            SendVerifyCodeResult result = new SendVerifyCodeResult();
            result.data = request;

            try {
                PurchaseApi.sendMobileCouponVerifyCode(request.mobile);
                result.code = 0;
            } catch (ApiException2 e) {
                result.code = 1;
                result.error = e;
                // Invalid-coupon code 11 gets its own message; every other failure gets the
                // generic retry text.
                if (e instanceof InvalidCouponException) {
                    if (((InvalidCouponException)e).getCode() == 11) {
                        result.message = "该手机还未购买讲解\n无法发送验证码";
                    } else {
                        result.message = "发送手机验证码失败\n请稍后重试";
                    }
                } else {
                    result.message = "发送手机验证码失败\n请稍后重试";
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(SendVerifyCodeResult result) {
            loadingLayout.setVisibility(View.GONE);
            if (result.code == 0) {
                Toast.makeText(MobileCouponActivateActivity.this, "验证码发送成功", Toast.LENGTH_SHORT).show();
                verifyCodeEdit.requestFocus();
                // A fresh non-daemon timer is made per successful send and scheduled with no delay
                // and a 1000 ms period.
                countdownTimer = new Timer(false);
                VerifyCodeCountdownTask task = new VerifyCodeCountdownTask();
                countdownTimer.schedule(task, 0, 1000);
            } else {
                Toast.makeText(MobileCouponActivateActivity.this, result.message, Toast.LENGTH_LONG).show();
                // On failure the label is reset and the button enabled so the user can send again.
                sendVerifyButton.setText(R.string.action_send_verify_code);
                sendVerifyButton.setEnabled(true);
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, replacing the label while the request
            // is in flight.
            sendVerifyButton.setText("发送中...");
        }
    }

    /**
     * The null check makes repeat calls harmless: a tick already queued after cancel reaches here
     * with countdownTimer null and does nothing. The restored label is padded with two spaces on
     * each side.
     */
    void stopCountdown() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
            sendVerifyButton.setText("  "+getString(R.string.action_send_verify_code)+"  ");
            sendVerifyButton.setEnabled(true);
        }
    }

    void submitUnlock() {

        String mobile = mobileEdit.getText().toString().trim();
        String verifyCode = verifyCodeEdit.getText().toString().trim();


        // Both fields are trimmed and must be non-empty; the loading view stays up until the task
        // fails or the activity finishes.
        if (!"".equals(mobile) && !"".equals(verifyCode)) {
            loadingLayout.setVisibility(View.VISIBLE);
            UnlockCouponRequest request = new UnlockCouponRequest();
            request.mobile = mobile;
            request.verifyCode = verifyCode;

            new UnlockCouponTask().execute(request);
        } else {
            Toast.makeText(this, "请输入手机号和验证码", Toast.LENGTH_SHORT).show();
        }

    }

    class UnlockCouponTask extends AsyncTask<UnlockCouponRequest, Object, UnlockCouponResult> {

        @Override
        protected UnlockCouponResult doInBackground(UnlockCouponRequest... params) {
            UnlockCouponRequest request = params[0];
            UnlockCouponResult result = new UnlockCouponResult();
            result.data = request;
            try {
                result.cityList = PurchaseApi.activateMobileCoupon(request.mobile, request.verifyCode);
                // A null or empty city list counts as failure even when no exception is thrown.
                // Cities are marked purchased on the background thread before success is reported.
                if (result.cityList != null && result.cityList.size() > 0) {
                    for (String cityTitle : result.cityList) {
                        CityDao.purchaseCity(cityTitle);
                    }
                    result.code = 0;
                } else {
                    result.code = 1;
                    result.message = "该手机号码无法解锁语音讲解,请确认您输入的是正确的手机号";
                }
            } catch (ApiException2 e) {
                result.code = 1;
                result.error = e;
                if (e instanceof InvalidCouponException) {
                    // Code 11 and code 12 each map to their own message; any other invalid-coupon
                    // code gets a general one, and any other API error a network message.
                    if (((InvalidCouponException)e).getCode() == 11) {
                        result.message = "该手机号码无法解锁语音讲解, 请换一个手机号码";
                    } else if (((InvalidCouponException)e).getCode() == 12) {
                        result.message = "验证码错误";
                    }  else {
                        result.message = "解锁失败， 请确认您输入的信息正确";
                    }
                } else {
                    result.message = "解锁失败， 请确认网络正常，并且稍后重试";
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(UnlockCouponResult result) {
            if (result.code == 0) {
                Toast.makeText(MobileCouponActivateActivity.this, "解锁成功", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent();
                intent.putExtra("CITY_LIST", result.cityList);
                // Result 0 with the city list replaces the default 1. The loading view is left up
                // because the activity is finishing.
                setResult(0, intent);
                finish();

            } else {
                loadingLayout.setVisibility(View.GONE);
                Toast.makeText(MobileCouponActivateActivity.this, result.message, Toast.LENGTH_LONG).show();
            }
        }
    }
}
