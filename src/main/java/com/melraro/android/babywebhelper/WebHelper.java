/*
 * Holds shared web constants: a root address for redirects and error codes built on a common base.
 */
package com.melraro.android.babywebhelper;

public class WebHelper {
    private static final String TAG = "WebHelper";

    public static String REDIRECT_ROOT = "https://www.kindercam.example/node";
    /**
     * Error codes sit above this base: ERROR_NETWORK is 9001 and ERROR_RESPONSE is 9002.
     */
    public static final int ERROR_CODE_OFFSET = 9000;

    public static final int ERROR_NETWORK = ERROR_CODE_OFFSET+1;

    public static final int ERROR_RESPONSE = ERROR_CODE_OFFSET+2;

}
