/*
 * Signs in by phone and password in two HTTP steps on the thread pool: App.getWebserviceURL finds
 * this phone's node server, then a form is posted to "/login". A WeChat start instead hands
 * "openid" and "access_token" to LoginByWechatActivity and takes its "loginResponse". Both paths
 * end in onLoggedIn, which saves the server URL, the account, the login and the session token. It
 * then replaces the local baby, person, relation, school and class tables in one transaction,
 * opens MainActivity and finishes. The static sLoginPending flag stops button taps from starting a
 * second request while one runs.
 */
package com.melraro.android.babyonline;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.babywebhelper.WebHelper;
import com.melraro.android.lnas.babyonline.R;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs in with phone and password, or through WeChat when started with "openid" and
 * "access_token", stores the account and opens the home screen.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Boolean key read inside the "extra_bundle" extra; true there makes onCreate log in at once
     * with the saved login.
     */
    private static final String AUTO_LOGIN = "com.android.mycamera.LoginActivity.AUTO_LOGIN";
    /**
     * Request code matched in onActivityResult for the WeChat login screen's answer.
     */
    private static final int REQUEST_WECHAT = 1;

    /** Set when the server ended the session; cleared by the next login. */
    static boolean sNeedsRelogin;
    /**
     * Static, so every instance shares it and it outlives a recreated screen; it is true from
     * login until onPostExecute.
     */
    private static boolean sLoginPending;

    private EditText mPhone;
    private EditText mPassword;

    public static boolean needsRelogin() {
        return sNeedsRelogin;
    }

    public static boolean isLoginPending() {
        return sLoginPending;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mPhone = (EditText) findViewById(R.id.login_phone);
        mPassword = (EditText) findViewById(R.id.login_password);

        String openid = getIntent().getStringExtra("openid");
        String token = getIntent().getStringExtra("access_token");
        // Only on first creation, so a recreated screen does not start the WeChat screen again;
        // this path skips restoring the saved login.
        if (savedInstanceState == null && openid != null && token != null) {
            Intent intent = new Intent(this, LoginByWechatActivity.class);
            intent.putExtra("openid", openid);
            intent.putExtra("access_token", token);
            startActivityForResult(intent, REQUEST_WECHAT);
            return;
        }
        String[] saved = new String[2];
        // Fills the fields only when a saved phone and a readable saved account both exist.
        if (AppGlobals.restoreLogin(this, saved)) {
            mPhone.setText(saved[0]);
            mPassword.setText(saved[1]);
            Bundle data = getIntent().getBundleExtra("extra_bundle");
            // Auto-login is also limited to first creation, so a rotation does not repeat the
            // request.
            if (savedInstanceState == null && data != null && data.getBoolean(AUTO_LOGIN)) {
                login(saved[0], saved[1]);
            }
        }
    }

    public void onLogin(View view) {
        // The phone is trimmed, but the password is sent as typed.
        String phone = mPhone.getText().toString().trim();
        String password = mPassword.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            mPhone.setError(getString(R.string.input_number));
        } else if (TextUtils.isEmpty(password)) {
            mPassword.setError(getString(R.string.input_password));
        } else if (!sLoginPending) {
            login(phone, password);
        }
    }

    private void login(final String phone, final String password) {
        sLoginPending = true;
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                // Nonzero means the lookup failed: 9077 for an unknown phone, otherwise
                // WebHelper.ERROR_RESPONSE or WebHelper.ERROR_NETWORK; the code goes straight to
                // onPostExecute.
                int code = App.getWebserviceURL(LoginActivity.this, phone);
                if (code != 0) {
                    return code;
                }
                // Read back from what getWebserviceURL has just saved.
                String url = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this).getString("key-nodejs-url", null);
                Request request = new Request.Builder()
                        .url(url + "/login")
                        .post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"),
                                TheApp.namesAndValuesToQueryString("phone", phone, "password", password)))
                        .build();
                try {
                    Response response = TheApp.HTTP_CLIENT.newCall(request).execute();
                    if (response.code() != 200) {
                        return response.code();
                    }
                    // The result is either the parsed JSONObject or an Integer code, and
                    // onPostExecute tells them apart with instanceof.
                    return new JSONObject(response.body().string());
                } catch (IOException e) {
                    App.logException(e);
                    return WebHelper.ERROR_NETWORK;
                } catch (JSONException e) {
                    App.logException(e);
                    return WebHelper.ERROR_RESPONSE;
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                sLoginPending = false;
                if (result instanceof JSONObject) {
                    onLoggedIn(phone, password, (JSONObject) result);
                } else {
                    int code = (Integer) result;
                    // 401 or 403 means the credentials were refused and 9077 an unregistered
                    // phone; any other code, the WebHelper errors included, goes into the generic
                    // message.
                    if (code == 401 || code == 403) {
                        Toast.makeText(LoginActivity.this, R.string.login_refused, Toast.LENGTH_SHORT).show();
                    } else if (code == 9077) {
                        Toast.makeText(LoginActivity.this, R.string.phone_not_registered, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(LoginActivity.this, getString(R.string.login_failed, code), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_WECHAT && resultCode == RESULT_OK && data != null) {
            try {
                // A WeChat login carries no password, so an empty one is saved.
                onLoggedIn(data.getStringExtra("phoneNumber"), "", new JSONObject(data.getStringExtra("loginResponse")));
            } catch (JSONException e) {
                App.logException(e);
                Toast.makeText(this, getString(R.string.login_failed, WebHelper.ERROR_RESPONSE), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Keeps the server's answer ({"node_url":..., "content": the account}): the account, the
     * saved login, the phone, and the babies with their families; then opens the home screen.
     */
    private void onLoggedIn(String phone, String password, JSONObject response) {
        try {
            JSONObject user = response.getJSONObject("content");
            // "node_url" from this reply replaces the URL that getWebserviceURL found; these
            // preferences are committed before the tables are written.
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putString("key-nodejs-url", response.getString("node_url"))
                    .putString("extra_user_info", user.toString())
                    .putString(VerifyCodeActivity.KEY_PHONE, phone)
                    .commit();
            AppGlobals.userInfo = user;
            AppGlobals.saveLogin(this, new String[]{phone, password});
            // A missing "sessionId" passes null.
            TokenStore.saveToken(this, user.optString("sessionId", null));
            sNeedsRelogin = false;

            SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
            db.beginTransaction();
            try {
                // Clearing all five tables first drops rows left by a previous account; a
                // JSONException inside rolls all of them back, since setTransactionSuccessful is
                // then not reached.
                for (String table : new String[]{"baby", "BabyUserRelation", "person", "school", "class"}) {
                    db.delete(table, null, null);
                }
                // The account itself goes into person with no relation row.
                storePerson(db, user, null);
                storeNames(db, user);
                JSONArray babies = user.optJSONArray("babies");
                // A reply without "babies" stores none.
                for (int i = 0; babies != null && i < babies.length(); i++) {
                    storeBaby(db, babies.getJSONObject(i));
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (JSONException e) {
            App.logException(e);
            Toast.makeText(this, getString(R.string.login_failed, WebHelper.ERROR_RESPONSE), Toast.LENGTH_SHORT).show();
            return;
        }
        // Reached only when storing succeeded; a parse error leaves the user on this screen.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /** Stores a baby as the server sends it: its row, school and class names, and family. */
    static void storeBaby(SQLiteDatabase db, JSONObject baby) throws JSONException {
        ContentValues cv = new ContentValues();
        cv.put("my_index", baby.getInt("index"));
        for (String key : new String[]{"name", "photourl", "birthdate", "sex", "hobby"}) {
            cv.put(key, baby.optString(key));
        }
        cv.put("school_index", baby.optInt("school_index"));
        cv.put("class_index", baby.optInt("class_index"));
        JSONObject custom = baby.optJSONObject("customization");
        // A missing or non-object "customization" stores SQL NULL.
        cv.put("customization", custom != null ? custom.toString() : null);
        // Updated where it stands, so a re-stored baby keeps its row and the current baby its place.
        if (db.update("baby", cv, "my_index=?", new String[]{String.valueOf(baby.getInt("index"))}) == 0) {
            db.insert("baby", null, cv);
        }
        storeNames(db, baby);
        JSONArray family = baby.optJSONArray("family");
        for (int i = 0; family != null && i < family.length(); i++) {
            // Each family member is stored as a person and linked to this baby.
            storePerson(db, family.getJSONObject(i), baby.getInt("index"));
        }
    }

    private static void storePerson(SQLiteDatabase db, JSONObject person, Integer babyIndex) throws JSONException {
        ContentValues cv = new ContentValues();
        cv.put("my_index", person.getInt("index"));
        cv.put("name", person.optString("name"));
        cv.put("relation", person.optString("relation"));
        cv.put("photourl", person.optString("photourl"));
        // Replace keeps one row per "my_index", the latest winning; a member shared by two babies
        // is one person row with two relation rows.
        db.insertWithOnConflict("person", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        if (babyIndex != null) {
            // Cleared so the relation row carries only the two indexes.
            cv.clear();
            cv.put("b_index", babyIndex);
            cv.put("u_index", person.getInt("index"));
            // Ignore leaves an existing link as it is, so a repeated pair adds nothing.
            db.insertWithOnConflict("BabyUserRelation", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
        }
    }

    private static void storeNames(SQLiteDatabase db, JSONObject owner) {
        ContentValues cv = new ContentValues();
        // Names are stored only when the name key is present; a missing index then gives row 0.
        if (owner.has("school_name")) {
            cv.put("my_index", owner.optInt("school_index"));
            cv.put("name", owner.optString("school_name"));
            db.insertWithOnConflict("school", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        }
        if (owner.has("class_name")) {
            cv.clear();
            cv.put("my_index", owner.optInt("class_index"));
            cv.put("name", owner.optString("class_name"));
            db.insertWithOnConflict("class", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }
}
