package com.melraro.android.babyonline.v2;

import android.text.TextUtils;

import com.melraro.android.babyonline.TokenStore;

/**
 * Requires a login while no session is held.
 */
public class LoginGuard {

    public boolean requiresLogin() {
        return TextUtils.isEmpty(TokenStore.getToken());
    }
}
