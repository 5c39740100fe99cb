/*
 * Drives the login screen: an email address plus a verification code, or sign-in through Weixin,
 * Weibo, QQ, Huawei or Google. The email path starts SendEmailVerifyCodeTask, runs a 30-second
 * countdown on the send button through a Timer and a main-thread Handler, and then starts
 * EmailLoginTask, whose listener callbacks arrive back here. Weixin, Weibo and QQ report their
 * outcome as local broadcasts to LoginReceiver, while Huawei and Google report to
 * thirdPartyCallback after onActivityResult forwards their results. Every success path sets result
 * 1 and finishes, and the shared progressDialog is dismissed on each outcome and again in
 * onResume.
 */
package com.teltania.android.app_core.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.teltania.android.app_core.BaseAppCompatActivity;
import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.login.LoginLauncher;
import com.teltania.android.app_core.privatemessager.PrivateMessageManager;
import com.teltania.android.app_core.qq.QQManager;
import com.teltania.android.app_core.task.EmailLoginTask;
import com.teltania.android.app_core.task.SendEmailVerifyCodeTask;
import com.teltania.android.app_core.util.Logger;
import com.teltania.android.app_core.weibo.WeiboManager;
import com.teltania.android.app_core.wxapi.WxApiManager;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 登录Activity
 *
 */
public class LoginActivity extends BaseAppCompatActivity implements SendEmailVerifyCodeTask.SendCodeListener, EmailLoginTask.LoginListener
{
    private static final String TAG = "LoginActivity";
    EditText etLogin;
    EditText etVerifyCode;
    Button btnSendVerifyCode;
    Button btnSignIn;

    View layoutLoginWB;
    View layoutLoginWX;
    View layoutLoginQQ;
    View layoutLoginHuawei;
    View layoutLoginGoogle;


    /**
     * Built in onCreate on the main thread, so countdown ticks posted from the Timer's background
     * thread are handled on the UI thread.
     */
    Handler countdownHandler;
    /**
     * Non-null only while a countdown runs; stopCountdown uses null as its "nothing running" test.
     */
    Timer countdownTimer;

    /**
     * One dialog shared by every login path; each start overwrites it and each outcome or onResume
     * dismisses it.
     */
    ProgressDialog progressDialog;

    /**
     * Non-null while an email login is in flight; attemptLogin ignores taps until one of the three
     * EmailLoginTask callbacks clears it.
     */
    private EmailLoginTask pendingLogin = null;

    /**
     * Checks that the client is installed before showing the dialog, so a missing client gives
     * only a toast and no dialog is left to dismiss; the outcome arrives later as a Weixin
     * broadcast.
     */
    private void loginWithWeixin()
    {
       if (!WxApiManager.getInstance().isWxInstalled()) {
            Toast.makeText(this, "请安装微信客户端", Toast.LENGTH_SHORT).show();
            return;
        }

        progressDialog = ProgressDialog.show(this, "", "登录中, 请稍后...", true);
        WxApiManager.getInstance().sendLoginRequest();
    }

    /**
     * Same shape as the Weixin path; the Weibo result comes back through onActivityResult and then
     * as a Weibo broadcast.
     */
    private void loginWithWeibo() {
       if (!WeiboManager.getInstance().isWeiboInstalled()) {
            Toast.makeText(this, "微博客户端没有安装", Toast.LENGTH_SHORT).show();
            return;
        }
        progressDialog = ProgressDialog.show(this, "", "登录中, 请稍后...", true);
        WeiboManager.getInstance().login(this);
    }

    /**
     * Same shape again; QQ results reach QQManager through the final branch of onActivityResult
     * before they arrive as a QQ broadcast.
     */
    private void loginWithQq() {

       if (!QQManager.getInstance().isQQInstalled()) {
            Toast.makeText(this, "QQ客户端没有安装", Toast.LENGTH_SHORT).show();
            return;
        }
        progressDialog = ProgressDialog.show(this, "", "登录中, 请稍后...", true);
        QQManager.getInstance().login(this);
    }

    /**
     * 使用第三方的统一登录框架
     */
    LoginLauncher.LoginCallback thirdPartyCallback = new LoginLauncher.LoginCallback()
    {
        // Huawei or Google sign-in failed: clears the dialog and shows a centred toast, and the
        // screen stays open for another try.
        @Override
        public void onFailure() {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            Toast toast = Toast.makeText(LoginActivity.this, "登陆失败，请稍后重试", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }

        // Unlike the Weixin, Weibo and QQ paths, this success path shows no toast; it resumes
        // private messaging and closes with result 1.
        @Override
        public void onSuccess() {
            setResult(1);
            PrivateMessageManager.getInstance().resume();
            finish();

            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        }
    };

    /**
     * Set to the address a code was last requested for.
     */
    String loginName;

    /**
     * Safe to call when nothing is running, because the null check makes it a no-op; otherwise it
     * cancels the timer, restores the padded label and re-enables the button.
     */
    void stopCountdown(){
        if (countdownTimer != null) {
            countdownTimer.cancel();
            btnSendVerifyCode.setText("  " + getString(R.string.action_send_verify_code) + "  ");
            btnSendVerifyCode.setEnabled(true);

            countdownTimer = null;
        }
    }
    /**
     * Nothing to do here, because the countdown started at send time keeps running until it
     * reaches zero.
     */
    @Override
    public void onSendSucceeded()
    {}
    /**
     * Ends the countdown at once so the user can request another code without waiting out the 30
     * seconds.
     */
    @Override
    public void onSendFailed()
    {
        stopCountdown();
        Toast toast = Toast.makeText(this, getString(R.string.login_error_send_verify), Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();

    }
    /**
     * Clears the in-flight marker, then reports result 1 to the caller and resumes private
     * messaging before closing.
     */
    @Override
    public void onLoginSucceeded()
    {
        pendingLogin = null;

        setResult(1);
        PrivateMessageManager.getInstance().resume();

        finish();
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

    }


    /**
     * Clearing pendingLogin lets the next tap on sign-in start a new attempt.
     */
    @Override
    public void onLoginFailed()
    {
        pendingLogin = null;

        Toast toast = Toast.makeText(this, getString(R.string.login_error_login), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * A cancel clears the dialog and the in-flight marker without any toast.
     */
    @Override
    public void onLoginCancelled() {
        pendingLogin = null;
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * The success handlers toast through the application context because the activity finishes
     * right after showing the toast.
     */
    void onWeixinLoginSuccess() {
        Logger.log(TAG, "WX Login Success");
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        Toast.makeText(AppContext.getInstance().getApp(), "微信登录成功", Toast.LENGTH_SHORT).show();

        setResult(1);
        finish();
    }

    /**
     * The cancel and failure handlers leave the screen open so the user can pick another method.
     */
    void onWeixinLoginCancelled(){
        Logger.log(TAG, "WX Login cancelled");
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        Toast.makeText(this, "微信登录取消", Toast.LENGTH_SHORT).show();
    }

    void onWeixinLoginFailed(String message){
        Logger.log(TAG, "WX Login failed");
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();

    }

    void onWeiboLoginSuccess() {
        Logger.log(TAG, "WB Login Success");
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        Toast.makeText(AppContext.getInstance().getApp(), "微博登录成功", Toast.LENGTH_SHORT).show();

        setResult(1);
        finish();
    }

    void onWeiboLoginCancelled(){
        Logger.log(TAG, "WB Login cancelled");
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        Toast.makeText(AppContext.getInstance().getApp(), "微博登录取消", Toast.LENGTH_SHORT).show();
    }

    /**
     * The message argument is not shown; a fixed failure text is used instead.
     */
    void onWeiboLoginFailed(String message){
        Logger.log(TAG, "WB Login failed");
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        Toast.makeText(AppContext.getInstance().getApp(), "微博登录失败， 请重试或者换一种登录方式", Toast.LENGTH_SHORT).show();

    }

    void onQqLoginSuccess() {
        Logger.log(TAG, "QQ Login Success");
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        Toast.makeText(AppContext.getInstance().getApp(), "QQ登录成功", Toast.LENGTH_SHORT).show();

        setResult(1);
        finish();
    }

	void onLoginCancelledQq() {
        Logger.log(TAG, "QQ Login cancelled");
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        Toast.makeText(AppContext.getInstance().getApp(), "QQ登录取消", Toast.LENGTH_SHORT).show();
    }

	void onQqLoginFailed(String message) {
        Logger.log(TAG, "QQ Login failed");
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        Toast.makeText(AppContext.getInstance().getApp(), "QQ登录失败， 请重试或者换一种登录方式", Toast.LENGTH_SHORT).show();
    }

    /**
     * Dispatches by request code: 204 and 205 match the codes passed to the Google and Huawei
     * launchers in onCreate, 32973 goes to WeiboManager, and any other code goes to QQManager.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.log(TAG, "onActivityResult, requestCode:" + requestCode);
		if (requestCode == 32973)
        {
			WeiboManager.getInstance().handleAuthResult(requestCode,resultCode, data);
		}  else if (requestCode == 204) {
            // The dialog is dismissed before the launcher runs so it is gone even if the launcher
            // is missing or reports nothing.
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            LoginLauncher m = AppContext.getInstance().getApp().getGoogleLoginLauncher();
            if (m != null) {
                m.onActivityResult(resultCode, data);
            }
        } else if (requestCode == 205) {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            LoginLauncher m = AppContext.getInstance().getApp().getHuaweiLoginLauncher();
            if (m != null) {
                m.onActivityResult(resultCode, data);
            }
        } else
        {
			// Every code not matched above lands here, so QQManager receives results for requests
			// it did not start too.
			QQManager.getInstance().onActivityResult(requestCode, resultCode, data);
		}
	}

    /**
     * Wires the email fields, the countdown, the five sign-in buttons and the broadcast receiver;
     * the receiver it registers is removed in onDestroy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        countdownHandler=new CountdownHandler(this);

        etLogin = (EditText) findViewById(R.id.etLogin);
        // The text is filled in before the watcher below is attached, so the watcher does not fire
        // while etVerifyCode is still unassigned.
        String login = AppContext.getInstance().getPrefs().getStringFjda();
        etLogin.setText(login);

        etLogin.addTextChangedListener(new TextWatcher(){
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit to the address cancels the running countdown and clears the code field,
                // since a code sent to the old address no longer applies.
                stopCountdown();
                etVerifyCode.setText("");
            }
        });

        btnSendVerifyCode = (Button) findViewById(R.id.btnSendVerifiyCode);
        btnSendVerifyCode.setText("  " + getString(R.string.action_send_verify_code) + "  ");
        btnSendVerifyCode.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                final String email = etLogin.getText().toString();

                // An empty address shows a field error and starts neither the countdown nor the
                // request.
                if (TextUtils.isEmpty(email))
                {
                    etLogin.setError(getString(R.string.login_error_empty_login), getResources().getDrawable(android.R.drawable.stat_notify_error));
                    return;
                }

                // The button is disabled before the timer starts; only stopCountdown enables it
                // again.
                btnSendVerifyCode.setEnabled(false);
                loginName = email;

                // Delay 0 and period 1000 ms: the first tick runs at once and shows 29, and the
                // tick 29 seconds later reaches 0 and stops the countdown.
                countdownTimer = new Timer(false);
                CountdownTask task = new CountdownTask();
                countdownTimer.schedule(task, 0, 1000);

                // The countdown starts before the send result is known; onSendFailed cuts it short
                // if sending fails.
                SendEmailVerifyCodeTask.start(LoginActivity.this, email);
                etVerifyCode.requestFocus();
            }
        });
        etVerifyCode = (EditText) findViewById(R.id.etVerifyCode);

        btnSignIn = (Button) findViewById(R.id.sign_in_button);
        btnSignIn.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                attemptLogin();
            }
        });

        layoutLoginWX = (View) findViewById(R.id.layoutLoginWX);
        layoutLoginWX.setClickable(true);
        layoutLoginWX.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View arg0) {
                loginWithWeixin();
            }
        });

        layoutLoginWB = (View) findViewById(R.id.layoutLoginWB);
        layoutLoginWB.setClickable(true);
        layoutLoginWB.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View arg0) {
                loginWithWeibo();
            }
        });

        layoutLoginQQ = (View) findViewById(R.id.layoutLoginQQ);
        layoutLoginQQ.setClickable(true);
        layoutLoginQQ.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View arg0) {
                loginWithQq();
            }
        });

        layoutLoginHuawei = (View) findViewById(R.id.layoutLoginHuawei);
        // A null launcher hides the button, so these sign-in options appear only when the
        // application supplies a launcher.
        final LoginLauncher huaweiLauncher = AppContext.getInstance().getApp().getHuaweiLoginLauncher();
        if (huaweiLauncher == null) {
            layoutLoginHuawei.setVisibility(View.GONE);
        } else {
            layoutLoginHuawei.setVisibility(View.VISIBLE);
            layoutLoginHuawei.setClickable(true);
            layoutLoginHuawei.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View arg0) {
                    progressDialog = ProgressDialog.show(LoginActivity.this, "", "登录中， 请稍后...", true);
                    // Request code 205 must match the Huawei branch in onActivityResult, which
                    // forwards the result to this same launcher.
                    huaweiLauncher.login(LoginActivity.this, thirdPartyCallback, 205);
                }
            });
        }

        layoutLoginGoogle = (View) findViewById(R.id.layoutLoginGoogle);
        final LoginLauncher googleLauncher = AppContext.getInstance().getApp().getGoogleLoginLauncher();
        if (googleLauncher == null) {
            layoutLoginGoogle.setVisibility(View.GONE);
        } else {
            layoutLoginGoogle.setVisibility(View.VISIBLE);
            layoutLoginGoogle.setClickable(true);
            layoutLoginGoogle.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View arg0) {
                    progressDialog = ProgressDialog.show(LoginActivity.this, "", "登录中， 请稍后...", true);
                    // Request code 204 pairs with the Google branch in onActivityResult.
                    googleLauncher.login(LoginActivity.this, thirdPartyCallback, 204);
                }
            });
        }

        // The receiver is kept in a field so onDestroy can unregister it.
        loginReceiver = new LoginReceiver(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_REPORT_WEIXIN_LOGIN_CANCEL");
        intentFilter.addAction("ACTION_REPORT_WEIXIN_LOGIN_FAIL");
        intentFilter.addAction("ACTION_REPORT_WEIXIN_LOGIN_SUCCESS");
        intentFilter.addAction("ACTION_REPORT_QQ_LOGIN_CANCEL");
        intentFilter.addAction("ACTION_REPORT_QQ_LOGIN_FAIL");
        intentFilter.addAction("ACTION_REPORT_QQ_LOGIN_SUCCESS");
        intentFilter.addAction("ACTION_REPORT_WEIBO_LOGIN_CANCEL");
        intentFilter.addAction("ACTION_REPORT_WEIBO_LOGIN_FAIL");
        intentFilter.addAction("ACTION_REPORT_WEIBO_LOGIN_SUCCESS");
        // Registered with LocalBroadcastManager, so only broadcasts sent inside this app through
        // the same manager reach the receiver.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(loginReceiver, intentFilter);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_login, menu);
        return true;
    }


    LoginReceiver loginReceiver;
    /**
     * Holds the activity only weakly, so a pending broadcast does not keep a destroyed screen
     * alive; each case rechecks the reference before calling it.
     */
    static class LoginReceiver extends BroadcastReceiver
    {
        WeakReference<LoginActivity> activityRef;
        public LoginReceiver(LoginActivity bundleActivity)
        {
            activityRef = new WeakReference<>(bundleActivity);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action=intent.getAction();
            // Actions not listed fall through with no effect; only the nine registered in onCreate
            // are delivered here.
            switch (action) {
                case "ACTION_REPORT_WEIXIN_LOGIN_SUCCESS": {
                    // Private messaging is resumed before the reference check, so it resumes even
                    // if the screen has already been collected.
                    PrivateMessageManager.getInstance().resume();
                    if (activityRef.get() != null)
                        activityRef.get().onWeixinLoginSuccess();
                    break;
                }
                case "ACTION_REPORT_WEIXIN_LOGIN_FAIL":
                    if (activityRef.get() != null)
                        activityRef.get().onWeixinLoginFailed("微信登录失败,请重试或者换一种登录方式");
                    break;
                case "ACTION_REPORT_WEIXIN_LOGIN_CANCEL": {
                    if (activityRef.get() != null)
                        activityRef.get().onWeixinLoginCancelled();
                    break;
                }
                case "ACTION_REPORT_WEIBO_LOGIN_SUCCESS": {
                    PrivateMessageManager.getInstance().resume();
                    if (activityRef.get() != null)
                        activityRef.get().onWeiboLoginSuccess();
                    break;
                }
                case "ACTION_REPORT_WEIBO_LOGIN_FAIL":
                    if (activityRef.get() != null)
                        activityRef.get().onWeiboLoginFailed("微博登录失败， 请重试或者换一种登录方式");
                    break;
                case "ACTION_REPORT_WEIBO_LOGIN_CANCEL": {
                    if (activityRef.get() != null)
                        activityRef.get().onWeiboLoginCancelled();
                    break;
                }
                case "ACTION_REPORT_QQ_LOGIN_SUCCESS": {
                    PrivateMessageManager.getInstance().resume();
                    if (activityRef.get() != null)
                        activityRef.get().onQqLoginSuccess();
                    break;
                }
                case "ACTION_REPORT_QQ_LOGIN_FAIL":
                    if (activityRef.get() != null)
                        activityRef.get().onQqLoginFailed("QQ登录失败， 请重试或者换一种登录方式");
                    break;
                case "ACTION_REPORT_QQ_LOGIN_CANCEL": {
                    if (activityRef.get() != null)
                        activityRef.get().onLoginCancelledQq();
                    break;
                }
            }
        }
    }

    /**
     * Stops the countdown so the Timer thread does not keep posting to a finished screen, then
     * unregisters the receiver.
     */
    @Override
    public void onDestroy() {
        stopCountdown();
        if (loginReceiver != null) {
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(loginReceiver);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Closing from the menu reports result 0, unlike the result 1 set on every successful
        // login.
        if (item.getItemId() == R.id.action_close)
        {
            setResult(0, new Intent());
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returning from an external client or sign-in screen clears any dialog still showing, even if
     * no outcome callback has arrived.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * Static with a weak reference so queued messages do not keep the activity alive; messages
     * that arrive after it is gone are dropped.
     */
    static class CountdownHandler extends Handler
    {
        WeakReference<LoginActivity> activityRef;
        CountdownHandler(LoginActivity activity)
        {
            activityRef=new WeakReference<>(activity);
        }
        @Override
        public void handleMessage(Message msg)
        {
            LoginActivity activity=activityRef.get();
            if(activity!=null)
            {
                if(msg.what==1)
                {
                    // The message payload is the boxed remaining-seconds count set by
                    // CountdownTask.
                    int remained=(Integer)msg.obj;

                    // Positive counts update the label, for example "(12)"; zero ends the
                    // countdown through stopCountdown.
                    if (remained > 0)
                    {
                        activity.btnSendVerifyCode.setText(activity.getString(R.string.action_send_verify_code) + "(" + msg.obj.toString() + ")");
                    } else
                    {
                        activity.stopCountdown();
                    }
                }
            }
        }
    }

    /**
     * Runs on the Timer's own thread, so it touches no views and only posts the count to
     * countdownHandler.
     */
    class CountdownTask extends TimerTask
    {
        /**
         * Decremented before sending, so the values shown run from 29 down to 0.
         */
        int remainingSeconds=30;
        @Override
        public void run()
        {
            // One tick per second as scheduled in onCreate; the task is dropped when stopCountdown
            // cancels its timer.
            remainingSeconds--;

            Message msg=new Message();
            msg.what=1;
            msg.obj=remainingSeconds;

            countdownHandler.sendMessage(msg);
        }
    };

    /**
     * 确认登录
     */
    public void attemptLogin()
    {
        // The code is read as typed and is not checked for being empty here.
        String verifyCode=etVerifyCode.getText().toString();
        String login=etLogin.getText().toString();
        // Prevents a second EmailLoginTask, and a second dialog, while one is already pending.
        if (pendingLogin != null) {
            return;
        }
        progressDialog = ProgressDialog.show(this, "", "登录中， 请稍后...", true);
        // The returned task is kept so pendingLogin stays set until a LoginListener callback
        // clears it.
        pendingLogin = EmailLoginTask.start(this, login, verifyCode);
    }

}
