/*
 * Runs a started service that holds at most one socket.io connection to the URL saved under
 * "key-nodejs-url", sending the current session token as a query parameter. It listens for each
 * event named in TABLES. When one arrives, onEvent stores its payload as a row of the mapped table
 * or handles it as a special case, then rebroadcasts it locally under the event's own name with
 * the baby index as an extra. The static start and stop helpers control it, and binding hands back
 * the running instance.
 */
package com.melraro.android.babyonline;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import io.socket.client.IO;
import io.socket.client.Socket;

import org.json.JSONObject;

/**
 * Keeps a socket.io connection to the node server while started, and turns each event the
 * server pushes into the local broadcast of the same name, storing the pushed row in its table.
 */
public class SocketIOService extends Service {

    /** The actions the home screen listens for, and the table of the row each one brings. */
    private static final Map<String, String> TABLES = new HashMap<>();
    static {
        TABLES.put("action-received-message", "im_msg");
        TABLES.put("action-received-notification", "notify");
        TABLES.put("action-received-topics", "topic");
        TABLES.put("action-received-knowledge", "knowledge");
        TABLES.put("action-received-cookbook", "cookbook");
        TABLES.put("action-received-prize-from-server", "prize");
        TABLES.put("action-content-published", "publish");
        // These events carry no row to store. They map to null so they are still registered as
        // listeners but skip the database in onEvent.
        for (String action : new String[]{"action-received-birthday-cake", "action-snap-from-server",
                "action-logined-by-other-device", "action-invalid-device", "action-invalid-user", "action-banned",
                "action-session-timeout", "action-data-deleted"}) {
            TABLES.put(action, null);
        }
    }

    private final IBinder mBinder = new MyBinder();
    private Socket mSocket;

    public static void start(Context context) {
        context.startService(new Intent(context, SocketIOService.class));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, SocketIOService.class));
    }

    public class MyBinder extends Binder {
        public SocketIOService getService() {
            return SocketIOService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        connectIfNotConnected();
        // Sticky, so the system restarts the service after killing it, and connectIfNotConnected
        // runs again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (mSocket != null) {
            // Listeners are removed before disconnecting, and the field is cleared so a later
            // start builds a new socket.
            mSocket.off();
            mSocket.disconnect();
            mSocket = null;
        }
        super.onDestroy();
    }

    /** Whether the device has a connected network. */
    public boolean isOnline() {
        NetworkInfo info = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public void connectIfNotConnected() {
        if (mSocket == null) {
            String url = PreferenceManager.getDefaultSharedPreferences(this).getString("key-nodejs-url", null);
            // With no URL saved, the socket stays null, so each later call tries again.
            if (url == null) {
                return;
            }
            IO.Options options = new IO.Options();
            options.query = "sessionId=" + TokenStore.getToken();
            try {
                mSocket = IO.socket(url, options);
            } catch (URISyntaxException e) {
                AppGlobals.reportException(e);
                return;
            }
            for (final String action : TABLES.keySet()) {
                // A missing or non-object first argument becomes an empty object, so onEvent
                // always gets a payload.
                mSocket.on(action, args -> onEvent(action, args.length > 0 && args[0] instanceof JSONObject
                        ? (JSONObject) args[0] : new JSONObject()));
            }
        }
        // Reached both right after a socket is built and for an existing one that has dropped.
        if (!mSocket.connected()) {
            mSocket.connect();
        }
    }

    private void onEvent(String action, JSONObject data) {
        // 0 when the payload has no baby_index.
        int baby = data.optInt("baby_index");
        String table = TABLES.get(action);
        if (table != null) {
            BabyOnlineSQLiteOpenHelper.insertRow(table, data);
        } else if ("action-received-birthday-cake".equals(action)) {
            // The whole payload is kept as text, one entry per baby. A later cake for the same
            // baby replaces it.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("birthday-cake-" + baby, data.toString()).commit();
        } else if ("action-session-timeout".equals(action) || "action-banned".equals(action)) {
            LoginActivity.sNeedsRelogin = true;
        }
        // Sent for every event, whether or not a row was stored and whatever insertRow returned.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).putExtra("extra-baby-idx", baby));
    }
}
