/*
 * Shows a confirmation dialog and sets no content view of its own. The positive button sends an
 * HTTP DELETE for the account's "index" to the saved node server on the thread pool; the negative
 * button only finishes. Only a 200 reply sets RESULT_OK. Any other status, or
 * WebHelper.ERROR_NETWORK when the request fails, is shown in a toast and leaves the default
 * result.
 */
package com.melraro.android.babyonline;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.melraro.android.babywebhelper.WebHelper;
import com.melraro.android.lnas.babyonline.R;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Asks, then deletes the logged-in account on the server. RESULT_OK once the server has deleted
 * it.
 */
public class DeleteUserActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog is not cancelable, so back or an outside tap cannot dismiss it and strand the
        // activity without a choice.
        new AlertDialog.Builder(this)
                .setMessage(R.string.delete_account_confirm)
                .setPositiveButton(R.string.delete_account, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        delete();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setCancelable(false)
                .show();
    }

    private void delete() {
        // Needs AppGlobals.userInfo set by a login; a missing "index" becomes 0, giving
        // ".../user/0".
        final String url = PreferenceManager.getDefaultSharedPreferences(this).getString("key-nodejs-url", null)
                + "/user/" + AppGlobals.userInfo.optInt("index");
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                // The HTTP status is returned as it is, and try-with-resources closes the
                // response.
                try (Response response = TheAppLike.httpClient.newCall(new Request.Builder().url(url).delete().build()).execute()) {
                    return response.code();
                } catch (IOException e) {
                    App.logException(e);
                    return WebHelper.ERROR_NETWORK;
                }
            }

            @Override
            protected void onPostExecute(Integer code) {
                if (code == 200) {
                    setResult(RESULT_OK);
                } else {
                    Toast.makeText(DeleteUserActivity.this, getString(R.string.delete_account_failed, code), Toast.LENGTH_SHORT).show();
                }
                // Finishes on both outcomes.
                finish();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
