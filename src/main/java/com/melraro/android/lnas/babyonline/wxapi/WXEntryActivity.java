/*
 * Handles the results the WeChat SDK delivers after a login or share request. The SDK is handed
 * each incoming intent on creation and on every new intent, and it calls back onResp. For a
 * successful login, the authorization code is exchanged over HTTP for an access token on a
 * background thread, the raw JSON is persisted, and MainActivity is started with the openid and
 * token. Cancelled or failed results finish the activity, and some of them show a toast.
 */
package com.melraro.android.lnas.babyonline.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.melraro.android.babyonline.MainActivity;
import com.melraro.android.babyonline.TheAppLike;
import com.melraro.android.lnas.babyonline.R;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import io.reactivex.Single;

import okhttp3.Request;

import timber.log.Timber;

import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI wxApi;

    /**
     * The exchange runs only when the returned Single is subscribed. A body without errcode
     * defaults to 0 and passes; for example, a body with errcode 40029 throws and reaches the
     * subscriber's error branch.
     */
    private Single<JSONObject> requestAccessToken(String code) {
        return Single.fromCallable(() -> {
            String tokenUrl = String.format("https://api.weixin.qq.com/sns/oauth2/access_token?appid=%s&secret=%s&code=%s&grant_type=authorization_code", "YOUR_WECHAT_APP_ID", "YOUR_WECHAT_APP_SECRET", code);

            Request request = new Request.Builder()
                    .url(tokenUrl)
                    .build();
            // execute() blocks, so callers must subscribe on a background scheduler, as onResp
            // does.
            String jsonStr = TheAppLike.httpClient.newCall(request).execute().body().string();
            JSONObject json = new JSONObject(jsonStr);
            int errcode = json.optInt("errcode", 0);
            if (errcode != 0) {
                throw new IllegalStateException("微信请求出错");
            }

            Timber.e("获取 openid 结果:");
            Timber.e(json.optString("openid"));
            // The full response string is saved under this key before the JSON is emitted, so it
            // outlives this activity.
            PreferenceManager.getDefaultSharedPreferences(WXEntryActivity.this)
                    .edit().putString("key-access-token-json", jsonStr).apply();
            return json;
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The API must exist before handleIntent; onNewIntent reuses this same instance.
        wxApi = com.tencent.mm.opensdk.openapi.WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        wxApi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls return the latest one, not the
        // launching one.
        setIntent(intent);
        wxApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(com.tencent.mm.opensdk.modelbase.BaseReq req) {
        req.getType();
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only ERR_AUTH_DENIED changes this message; every unmatched errCode falls through to the
        // generic finish and toast with this default.
        int res = R.string.errcode_unknown;
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                if (resp instanceof com.tencent.mm.opensdk.modelmsg.SendAuth.Resp) {// 登录操作的结果
                    String code = ((com.tencent.mm.opensdk.modelmsg.SendAuth.Resp) resp).code;
                    // Network work runs on the IO scheduler, and the result is observed on the
                    // main thread, where startActivity and Toast must run.
                    requestAccessToken(code).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe(jsonObject -> {
                                // 登录
                                Intent intent = new Intent(WXEntryActivity.this, MainActivity.class);
                                intent.putExtra("openid", jsonObject.optString("openid"));
                                intent.putExtra("access_token", jsonObject.optString("access_token"));
                                startActivity(intent);
                                finish();
                            }, throwable -> {
                                // 请求出错或返回 errcode
                                finish();
                                Toast.makeText(WXEntryActivity.this, R.string.errcode_unknown, Toast.LENGTH_LONG).show();
                            });
                } else if (resp instanceof SendMessageToWX.Resp) {// 分享操作结果
                    if (!TextUtils.isEmpty(resp.transaction)) {
                        resp.transaction.indexOf("collect_");
                    }
                    finish();
                }
                // Skips the shared finish and toast below; a login finishes only inside its
                // subscriber callbacks, once the token request completes.
                return;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                // 取消登录/收藏
                finish();
                return;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                // 你没有该权限
                res = R.string.errcode_deny;
                break;
        }
        // Reached only for ERR_AUTH_DENIED and errCodes with no matching case.
        finish();

        // 显示弹窗
        Toast.makeText(this, res, Toast.LENGTH_LONG).show();
    }
}
