package com.melraro.android.babyonline;

import android.content.Context;

import java.io.IOException;

import io.reactivex.CompletableEmitter;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Ends the session once the logout request is answered. The logout completes either way, so an
 * unreachable server does not keep the user logged in.
 */
public class LogoutCallback implements Callback {

    private final Context mContext;
    private final CompletableEmitter mEmitter;

    public LogoutCallback(Context context, CompletableEmitter emitter) {
        mContext = context.getApplicationContext();
        mEmitter = emitter;
    }

    @Override
    public void onResponse(Call call, Response response) {
        response.close();
        done();
    }

    @Override
    public void onFailure(Call call, IOException e) {
        AppGlobals.reportException(e);
        done();
    }

    private void done() {
        TokenStore.saveToken(mContext, null);
        mEmitter.onComplete();
    }
}
