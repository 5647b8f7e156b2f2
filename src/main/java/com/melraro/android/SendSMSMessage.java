/*
 * Screen for composing a message addressed to the school index passed in the launching intent. It
 * posts the message to a server whose base URL is read from shared preferences. onSend takes the
 * clicked view, sends the text in a background task and reports the outcome with a toast. On
 * success it sets RESULT_OK and closes the screen; on failure it re-enables the clicked view.
 */
package com.melraro.android;

import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.melraro.android.babyonline.TheApp;
import com.melraro.android.lnas.babyonline.R;

import java.io.IOException;

public class SendSMSMessage extends AppCompatActivity {

    private int mSchoolIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra yields 0, which closes the screen right after setup.
        mSchoolIndex = getIntent().getIntExtra("extra-school-idx",0);
        setContentView(R.layout.activity_send_smsmessage);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // finish runs after the layout and toolbar are set, so the activity ends without sending
        // anything.
        if(mSchoolIndex == 0) finish();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onSend(final View v) {
        EditText editor = (EditText) findViewById(android.R.id.edit);

        final String content = editor.getText().toString();
        // Empty text sends nothing and only moves focus to the editor.
        if(TextUtils.isEmpty(content)) editor.requestFocus();
        else{

            // Disabled so repeated taps cannot start a second request; it is re-enabled only on
            // failure.
            v.setEnabled(false);

            new AsyncTask<Void,Void,Integer>() {

                @Override
                protected Integer doInBackground(Void... objects) {
                    // 0 means success. Any other value appears in the failure toast: the HTTP
                    // status for a non-200 reply, or 9002 for a missing URL or an I/O error.
                    Integer lResultCode = 0;
                    try {
                        String path = PreferenceManager.getDefaultSharedPreferences(SendSMSMessage.this).getString("key-nodejs-url", null);
                        if(path == null){
                            lResultCode = 9002;
                        }else {
                            // Form body with type fixed at 1, the school index as target and the
                            // typed content.
                            RequestBody requestBody = RequestBody.create(
                                    MediaType.parse("application/x-www-form-urlencoded"), TheApp.namesAndValuesToQueryString(
                                            "type", 1,
                                            "target", mSchoolIndex,
                                            "content", content));
                            Request request = new Request.Builder()
                                    .post(requestBody)
                                    .url(String.format("%s/master/sms", path))
                                    .build();

                            Response response = TheApp.HTTP_CLIENT.newCall(request)
                                    .execute();
                            if (response.code() == 200) {
                                // Sets the result before the activity finishes, so the caller
                                // receives RESULT_OK.
                                setResult(RESULT_OK);
                                lResultCode = 0;
                            } else {
                                lResultCode = response.code();
                            }
                            // The body is closed whatever the status, which releases the
                            // connection.
                            response.body().close();
                        }
                    }catch (IOException ex){
                        ex.printStackTrace();
                        lResultCode = 9002;
                    }
                    return lResultCode;
                }

                @Override
                protected void onPostExecute(Integer resultCode) {
                    super.onPostExecute(resultCode);
                    if(resultCode == 0){
                        Toast.makeText(SendSMSMessage.this, "发送短信成功", Toast.LENGTH_SHORT).show();
                        finish();
                    }else {
                        // A 500 reply, for example, shows the code 500 in the toast and makes the
                        // clicked view usable again.
                        Toast.makeText(SendSMSMessage.this, String.format("发送短信未成功(%d)", resultCode), Toast.LENGTH_SHORT).show();
                        v.setEnabled(true);
                    }
                }

            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }

    }
}
