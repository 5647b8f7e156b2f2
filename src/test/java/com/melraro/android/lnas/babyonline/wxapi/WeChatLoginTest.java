/*
 * Tests WeChat login end to end. WXEntryActivity receives an authorization answer built with the
 * WeChat SDK and exchanges the code at the token endpoint, which an OkHttp interceptor routes to
 * the Backend server. It then hands openid and token to MainActivity, which leads through
 * LoginActivity to LoginByWechatActivity. Cancelled, denied and failed exchanges must finish
 * without logging anyone in. The last test drives the registration page's JavaScript callback,
 * which passes the session cookie, token and phone back to LoginActivity.
 */
package com.melraro.android.lnas.babyonline.wxapi;

import static com.melraro.android.testing.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.melraro.android.babyonline.LoginActivity;
import com.melraro.android.babyonline.LoginByWechatActivity;
import com.melraro.android.babyonline.MainActivity;
import com.melraro.android.babyonline.TheAppLike;
import com.melraro.android.babyonline.TokenStore;
import com.melraro.android.testing.Backend;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WeChatLoginTest {

    @Rule
    public Backend backend = new Backend();

    /** WeChat's OAuth server is the stand-in here. */
    @Before
    public void tokenRequestsGoToTheStandIn() {
        // JUnit rules wrap @Before methods, so the server is already running when its url is read
        // here.
        final HttpUrl standIn = HttpUrl.get(backend.server.url());
        // The shared client is replaced, so every call through TheAppLike.httpClient in this test
        // passes the interceptor.
        TheAppLike.httpClient = TheAppLike.httpClient.newBuilder().addInterceptor(chain -> {
            Request request = chain.request();
            // Only requests to the WeChat API host are rewritten; scheme, host and port change
            // while path and query stay.
            if (request.url().host().equals("api.weixin.qq.com")) {
                request = request.newBuilder().url(request.url().newBuilder()
                        .scheme("http").host(standIn.host()).port(standIn.port()).build()).build();
            }
            return chain.proceed(request);
        }).build();
    }

    /** WXEntryActivity started with the Intent WeChat sends back after authorizing. */
    private static WXEntryActivity answeredByWechat(int errCode, String code) {
        // The response carries errCode and code, the fields the entry activity reads.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = Backend.context().getPackageName();
        args.targetClassName = WXEntryActivity.class.getName();
        args.content = "weixin://sendresp?appid=YOUR_WECHAT_APP_ID";
        args.bundle = bundle;
        // This wrapper reports WeChat's package name as the sender of the message.
        Context wechat = new ContextWrapper(Backend.context()) {
            @Override public String getPackageName() { return "com.tencent.mm"; }
        };
        // send starts an activity. The resulting Intent is then taken from the application's queue
        // of started activities instead of being delivered.
        MMessageActV2.send(wechat, args);
        Intent fromWechat = shadowOf(Robolectric.buildActivity(Activity.class).get().getApplication()).getNextStartedActivity()
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token"); // WeChat marks its messages so
        // setup runs onCreate, where the entry activity handles the response in the Intent.
        return Robolectric.buildActivity(WXEntryActivity.class, fromWechat).setup().get();
    }

    @Test
    public void aGoodCodeLogsInThroughTheHomeScreen() {
        backend.server.addWechatCode("CODE1", "OPENID1");
        WXEntryActivity entry = answeredByWechat(0, "CODE1");
        // The token exchange is asynchronous, and the activity finishes once it is done.
        waitFor(entry::isFinishing);
        Intent main = shadowOf(entry).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The openid comes from the server's mapping registered for CODE1.
        assertEquals("OPENID1", main.getStringExtra("openid"));
        assertFalse(main.getStringExtra("access_token").isEmpty());

        // MainActivity forwards to LoginActivity, which then opens the registration page with the
        // same openid.
        Activity home = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        Intent login = shadowOf(home).getNextStartedActivity();
        LoginActivity loginActivity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        Intent page = shadowOf(loginActivity).getNextStartedActivity();
        assertEquals(LoginByWechatActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("OPENID1", page.getStringExtra("openid"));
    }

    @Test
    public void aCancelledAuthorizationClosesAndADeniedOneSaysSo() {
        // errCode -2 finishes the activity with no toast.
        WXEntryActivity entry = answeredByWechat(-2, null);
        assertTrue(entry.isFinishing());
        assertNull(ShadowToast.getTextOfLatestToast());

        // errCode -4 finishes the activity and shows a toast saying authorization was denied.
        entry = answeredByWechat(-4, null);
        assertTrue(entry.isFinishing());
        assertEquals("微信授权被拒绝", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anErrcodeFromTheTokenServerLogsNobodyInAndSaysSo() {
        // The server has no mapping for this code, so the exchange fails.
        WXEntryActivity entry = answeredByWechat(0, "UNKNOWN");
        waitFor(entry::isFinishing);
        assertEquals("微信登录出错", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(entry).getNextStartedActivity());
        // No token JSON is stored after a failed exchange.
        assertNull(PreferenceManager.getDefaultSharedPreferences(entry).getString("key-access-token-json", null));
    }

    @Test
    public void theRegisteredPageHandsOverTheSessionAndTheLogin() throws Exception {
        Intent intent = new Intent(Backend.context(), LoginByWechatActivity.class)
                .putExtra("openid", "OPENID1").putExtra("access_token", "TOKEN1");
        LoginByWechatActivity page = Robolectric.buildActivity(LoginByWechatActivity.class, intent).setup().get();
        // The page loads a URL carrying the openid and exposes itself to JavaScript as
        // AndroidActivity.
        assertTrue(shadowOf(page.getWebView()).getLastLoadedUrl().contains("app_openid=OPENID1"));
        assertSame(page, shadowOf(page.getWebView()).getJavascriptInterface("AndroidActivity"));

        // An incomplete answer leaves the page open.
        page.onRegisteredSuccess2("13800000001", "", "{\"content\":{}}");
        assertFalse(page.isFinishing());

        // What the page got when it logged the WeChat user in.
        Response login = new okhttp3.OkHttpClient().newCall(new Request.Builder().url(backend.server.url() + "/login")
                .post(new FormBody.Builder().add("phone", "13800000001").add("password", "123456").build()).build()).execute();
        // A real login on the server yields the session id the page is expected to store.
        String loginResponse = login.body().string();
        String sessionId = new JSONObject(loginResponse).getJSONObject("content").getString("sessionId");
        // Passes the Set-Cookie header and the login body, as the page's JavaScript would.
        page.onRegisteredSuccess2("13800000001", login.header("Set-Cookie"), loginResponse);

        // Relies on the default CookieHandler being a CookieManager; the first cookie stored for
        // the server URI must hold the session id.
        HttpCookie cookie = ((CookieManager) CookieHandler.getDefault()).getCookieStore()
                .get(URI.create(backend.server.url())).get(0);
        assertEquals(sessionId, cookie.getValue());
        assertEquals(sessionId, TokenStore.getToken());
        assertTrue(page.isFinishing());
        Intent result = shadowOf(page).getResultIntent();
        // The page returns RESULT_OK with the phone number in its result Intent.
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertEquals("13800000001", result.getStringExtra("phoneNumber"));

        // The login screen logs in with it.
        LoginActivity loginActivity = Robolectric.buildActivity(LoginActivity.class,
                new Intent(Backend.context(), LoginActivity.class).putExtra("openid", "OPENID1").putExtra("access_token", "TOKEN1"))
                .setup().get();
        // Delivering the page's result to LoginActivity's pending request makes it finish, start
        // MainActivity and store a parent account.
        shadowOf(loginActivity).receiveResult(shadowOf(loginActivity).getNextStartedActivity(), Activity.RESULT_OK, result);
        assertTrue(loginActivity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(loginActivity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(TheAppLike.isParent(Backend.context()));
    }
}
