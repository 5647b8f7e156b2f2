/*
 * Opens a web page whose query carries the launch intent's token and openid, then waits for the
 * page's script to call back through a JavaScript bridge. On callback, the login response is
 * parsed, the sub-platform cookie is stored in the default cookie handler for the node URL, the
 * session id is saved, and the phone number and raw response are returned with RESULT_OK. Any
 * failure is only logged.
 */
package com.melraro.android.babyonline

import android.content.Intent
import android.os.Bundle
import android.webkit.JavascriptInterface
import com.melraro.android.WebViewActivity
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import timber.log.Timber
import java.net.CookieHandler
import java.net.CookieManager
import org.json.JSONObject

class LoginByWechatActivity : WebViewActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        val url = "https://wechat.service.example/wechat/mp/views/user_active_page?" +
                "app_access_token=${intent.getStringExtra("access_token")}" +
                "&app_openid=${intent.getStringExtra("openid")}" +
                "&app_version=2.0.21.0222.483e95a&" +
                "&app_client_type=aCareBaby"

        intent.putExtra("extra-web-url", url)
        super.onCreate(savedInstanceState)
        // The page calls this activity's annotated methods under the name "AndroidActivity".
        webView.addJavascriptInterface(this, "AndroidActivity")
    }

    /**
     * Invoked from page script, on a WebView background thread rather than the UI thread.
     */
    @JavascriptInterface
    fun onRegisteredSuccess2(phoneNumber: String, subplatformSetCookie: String, loginResponse: String) {
        Timber.e("onRegisteredSuccess2")
        val json: JSONObject

        try {
            json = JSONObject(loginResponse)
            val body = json.getJSONObject("content")

            val nodeUrl = json.getString("node_url")

            val header = mutableListOf<String>()
            header.add(subplatformSetCookie)
            val headers = mapOf("Set-Cookie" to header)

            // Hand the sub-platform session cookie to the shared cookie store
            val cookieManager = CookieHandler.getDefault() as CookieManager
            // An unparseable node_url becomes a NullPointerException, caught below.
            cookieManager.put(nodeUrl.toHttpUrlOrNull()?.toUri()
                ?: throw NullPointerException(), headers)

            val token: String = body.getString("sessionId")
            Timber.e("token received")

            TokenStore.saveToken(this, token)

            val intent = Intent()
            intent.putExtra("phoneNumber", phoneNumber)
            intent.putExtra("loginResponse", loginResponse)
            setResult(RESULT_OK, intent)
            finish()
        } catch (e: Exception) {
            // Any failed step lands here, so no result is set and the activity stays open.
            Timber.d(e, "微信登录失败.")
        }
    }
}
