/*
 * Logs Wi-Fi connection changes: for network-state-changed broadcasts it reads the NetworkInfo
 * extra and writes a debug line when the state is DISCONNECTED or CONNECTED. Broadcasts with any
 * other action are ignored.
 */
package com.teltania.android.app_core.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

public class WIFIStatesReceiver extends BroadcastReceiver {

    final static String TAG = "WIFIStatesReceiver";
    @Override
    public void onReceive(Context context, Intent intent) {
        // 这个监听wifi的连接状态即是否连上了一个有效无线路由
        if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            NetworkInfo parcelableExtra = intent
                    .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            //获取的State对象则代表着连接成功与否等状态
            NetworkInfo.State state = parcelableExtra.getState();
            // Intermediate states such as CONNECTING, DISCONNECTING or SUSPENDED match neither
            // check and log nothing.
            if (state.equals(NetworkInfo.State.DISCONNECTED)) {
                Log.d(TAG,"WIFI disconnected");
            } else if (state.equals(NetworkInfo.State.CONNECTED)) {
                Log.d(TAG,"WIFI connected");
            }
        }
    }
}
