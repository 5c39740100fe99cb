package com.teltania.android.wxapi;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.teltania.android.app_core.util.Logger;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;

/**
 * Weixin opens this screen (by its fixed name <package>.wxapi.WXPayEntryActivity) with the outcome
 * of a payment started by WxApiManager.pay. The outcome goes out as a local broadcast, which the
 * payment screens listen for: ACTION_REPORT_WEIXIN_PAYMENT_SUCCESS (errCode 0), _CANCEL (-2),
 * _FAIL (-1) or _UNKNOWN, with CODE and MESSAGE. The screen shows nothing and closes at once;
 * it takes its intents as WXEntryActivity does.
 */
public class WXPayEntryActivity extends WXEntryActivity {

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
