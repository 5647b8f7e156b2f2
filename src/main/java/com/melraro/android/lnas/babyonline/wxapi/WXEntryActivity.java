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

import d.h.d.a.b.b;
import d.h.d.a.d.f_2;
import d.h.d.a.f.c_2;
import d.h.d.a.f.d_2;

import e.b.s;

import g.d0;

import j.a.a;

import org.json.JSONObject;

public class WXEntryActivity extends Activity implements d_2 {
    private c_2 wxApi;

    private s<JSONObject> requestAccessToken(String code) {
        return s.f(() -> {
            String tokenUrl = String.format("https://api.weixin.qq.com/sns/oauth2/access_token?appid=%s&secret=%s&code=%s&grant_type=authorization_code", "YOUR_WECHAT_APP_ID", "YOUR_WECHAT_APP_SECRET", code);

            d0 request = new d0.a()
                    .l(tokenUrl)
                    .b();
            String jsonStr = TheAppLike.httpClient.s(request).w().t().Z();
            JSONObject json = new JSONObject(jsonStr);
            int errcode = json.optInt("errcode", 0);
            if (errcode != 0) {
                throw new IllegalStateException("微信请求出错");
            }

            a.e("获取 openid 结果:");
            a.e(json.optString("openid"));
            PreferenceManager.getDefaultSharedPreferences(WXEntryActivity.this)
                    .edit().putString("key-access-token-json", jsonStr).apply();
            return json;
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wxApi = d.h.d.a.f.f_2.b(this, "YOUR_WECHAT_APP_ID", false);
        wxApi.b(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        wxApi.b(intent, this);
    }

    @Override
    public void a(d.h.d.a.b.a req) {
        req.c();
    }

    @Override
    public void b(b resp) {
        int res = R.string.errcode_unknown;
        switch (resp.a) {
            case 0:
                if (resp instanceof d.h.d.a.d.d_2) {// 登录操作的结果
                    String code = ((d.h.d.a.d.d_2) resp).c;
                    requestAccessToken(code).l(e.b.d0.a.a())
                            .h(e.b.x.b.a.a())
                            .i(jsonObject -> {
                                // 登录
                                Intent intent = new Intent(WXEntryActivity.this, MainActivity.class);
                                intent.putExtra("openid", jsonObject.optString("openid"));
                                intent.putExtra("access_token", jsonObject.optString("access_token"));
                                startActivity(intent);
                                finish();
                            });
                } else if (resp instanceof f_2) {// 分享操作结果
                    if (!TextUtils.isEmpty(resp.b_3)) {
                        resp.b_3.indexOf("collect_");
                    }
                    finish();
                }
                return;
            case -2:
                // 取消登录/收藏
                finish();
                return;
            case -4:
                // 你没有该权限
                res = R.string.errcode_deny;
                break;
        }
        finish();

        // 显示弹窗
        Toast.makeText(this, res, Toast.LENGTH_LONG).show();
    }
}
