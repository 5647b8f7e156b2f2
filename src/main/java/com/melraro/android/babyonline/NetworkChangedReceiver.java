/*
 * Broadcast receiver for network changes whose onReceive leaves every intent it gets unhandled.
 */
package com.melraro.android.babyonline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 网络状态变更的广播接收器
 */
public class NetworkChangedReceiver extends BroadcastReceiver {
    public NetworkChangedReceiver() {
    }


    @Override
    public void onReceive(Context context, Intent intent) {

    }
}
