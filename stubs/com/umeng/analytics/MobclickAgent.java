/*
 * Stand-in for the Umeng analytics service's MobclickAgent, which is not served: the two calls
 * the screens make, doing nothing.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
