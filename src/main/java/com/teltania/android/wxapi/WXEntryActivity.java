package com.teltania.android.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.task.WechatLoginTask;
import com.teltania.android.app_core.util.Logger;
import com.teltania.android.app_core.wxapi.WxApiManager;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * Weixin opens this screen (by its fixed name <package>.wxapi.WXEntryActivity) with the outcome
 * of a login request or a share sent by WxApiManager. A granted login hands its code to
 * WechatLoginTask; the outcome goes out as a local broadcast, which LoginActivity listens for:
 * ACTION_REPORT_WEIXIN_LOGIN_SUCCESS, _FAIL or _CANCEL. The screen shows nothing and closes when
 * it is done.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler, WechatLoginTask.WechatLoginListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!WxApiManager.getInstance().handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (!WxApiManager.getInstance().handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        Logger.debug("WXEntryActivity", "response, type:" + resp.getType() + ", code:" + resp.errCode);
        if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                // The screen stays until the server login ends, so the task's listener lives on.
                WechatLoginTask.start(this, ((SendAuth.Resp) resp).code);
                return;
            } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                report("ACTION_REPORT_WEIXIN_LOGIN_CANCEL");
            } else {
                report("ACTION_REPORT_WEIXIN_LOGIN_FAIL");
            }
        }
        finish();
    }

    @Override
    public void onLoginSucceeded() {
        report("ACTION_REPORT_WEIXIN_LOGIN_SUCCESS");
        finish();
    }

    @Override
    public void onLoginFailed() {
        AppContext.getInstance().setUser(null);
        report("ACTION_REPORT_WEIXIN_LOGIN_FAIL");
        finish();
    }

    private void report(String action) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }
}
