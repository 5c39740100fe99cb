package com.teltania.android.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.teltania.android.app_core.util.Logger;
import com.teltania.android.app_core.wxapi.WxApiManager;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * Weixin opens this screen (by its fixed name <package>.wxapi.WXPayEntryActivity) with the outcome
 * of a payment started by WxApiManager.pay. The outcome goes out as a local broadcast, which the
 * payment screens listen for: ACTION_REPORT_WEIXIN_PAYMENT_SUCCESS (errCode 0), _CANCEL (-2),
 * _FAIL (-1) or _UNKNOWN, with CODE and MESSAGE. The screen shows nothing and closes at once.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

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
        Logger.debug("WXPayEntryActivity", "pay response, type:" + resp.getType() + ", code:" + resp.errCode);
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            String action;
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                action = "ACTION_REPORT_WEIXIN_PAYMENT_SUCCESS";
            } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                action = "ACTION_REPORT_WEIXIN_PAYMENT_CANCEL";
            } else if (resp.errCode == BaseResp.ErrCode.ERR_COMM) {
                action = "ACTION_REPORT_WEIXIN_PAYMENT_FAIL";
            } else {
                action = "ACTION_REPORT_WEIXIN_PAYMENT_UNKNOWN";
            }
            Intent intent = new Intent(action);
            intent.putExtra("CODE", Integer.toString(resp.errCode));
            intent.putExtra("MESSAGE", resp.errStr);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
        finish();
    }
}
