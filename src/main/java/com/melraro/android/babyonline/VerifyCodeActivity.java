/*
 * Drives a two-step phone verification screen held in a ViewAnimator: the first child takes a
 * phone number and the next takes the code. onRequestVerifyCode first calls App.getWebserviceURL,
 * then fetches from a server base URL kept in default shared preferences, saves the returned index
 * and an expiry time to the activity's own preferences, and moves to the code step, where
 * waitingForVerifyCode runs a sixty-second countdown. mTask holds whichever background task is
 * running; showNext, showPrevious and onVerifyCodeGotten cancel it, and onReRequestVerifyCode
 * starts a request only when it is null. hasVerifyed reads the saved expiry so that a request made
 * within the last ten minutes reveals verify_code_requested again.
 */
package com.melraro.android.babyonline;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.melraro.android.lnas.babyonline.R;

public class VerifyCodeActivity extends AppCompatActivity {

    /**
     * Preference and bundle key for the number the server returned with the last code request,
     * which is shown in the code field's hint.
     */
    private static final String KEY_VERIFY_CODE_INDEX = "verify-code-index";
    /**
     * Preference key for the elapsedRealtime value around which a saved request still counts as
     * current.
     */
    private static final String EXPIRE_TIME = "extra-expire-time";

    public static final String KEY_PHONE = "com.Lo.EMAIL";

    /**
     * Bundle key for the ViewAnimator child index, so a recreated activity reopens on the same
     * step.
     */
    private static final String KEY_STEP = "key-step";

    protected ViewAnimator mAnimator;

    protected String mPhone;

    /**
     * Length of the countdown; each published progress value is subtracted from it to show the
     * seconds left.
     */
    public static final int VERIFY_CODE_TIMEOUT_SECONDS = 60;

    /**
     * Running request or countdown task, or null; null means a new request may start, and the
     * paths that finish or cancel a task reset it.
     */
    protected AsyncTask<Void,Integer,Integer> mTask;
    protected String mVerifyCode;
    protected int mVerifyCodeNO;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        onSetContentView();
        mPhone = getIntent().getStringExtra(KEY_PHONE);
        if(TextUtils.isEmpty(mPhone))
        {
        }

        mAnimator = (ViewAnimator)findViewById(R.id.animator_root);

        if(savedInstanceState!=null)
        {
            // Restores the step and index from the bundle first, so a stored request found by
            // hasVerifyed below can still override the index.
            mAnimator.setDisplayedChild(savedInstanceState.getInt(KEY_STEP,0));
            mVerifyCodeNO = savedInstanceState.getInt(KEY_VERIFY_CODE_INDEX,0);
        }

        // A request made within the ten-minute window, even in an earlier run of the activity,
        // replaces the index with the stored one and reveals verify_code_requested.
        int[]no = new int[1];
        if(hasVerifyed(no))
        {
            findViewById(R.id.verify_code_requested).setVisibility(View.VISIBLE);
            mVerifyCodeNO = no[0];
        }

        {
            final ActionBar actionBar = getSupportActionBar();
            if(actionBar!=null)
                actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // A phone number from the intent fills the field and moves focus to the next button;
        // otherwise the empty phone field gets focus.
        EditText et = (EditText)findViewById(R.id.verify_code_0_phone);
        if(!TextUtils.isEmpty(mPhone))
        {
            et.setText(mPhone);
            findViewById(R.id.verify_code_0_next).requestFocus();
        }
        else et.requestFocus();
    }

    /**
     * Overridable layout hook; whatever layout it sets must contain animator_root and the phone,
     * code and button views that onCreate and the handlers look up.
     */
    protected void onSetContentView()
    {
        setContentView(R.layout.activity_verify_code);
    }



    /**
     * Ignores the tap while a request or countdown is still running, because mTask stays non-null
     * until that task finishes or is cancelled.
     */
    public void onReRequestVerifyCode(View view)
    {
        if(mTask == null)
            onRequestVerifyCode(null);
    }

    public void onRequestVerifyCode(View view)
    {
        EditText et = (EditText)findViewById(R.id.verify_code_0_phone);
        mPhone = et.getText().toString().trim();
        if(TextUtils.isEmpty(mPhone))
        {
            et.setError(getString(R.string.input_number));
            et.requestFocus();
            return;
        }
        et.setError(null);

        // The dialog is captured by the task and dismissed only in its onPostExecute.
        final ProgressDialog dlg = ProgressDialog.show(this,getString(R.string.app_name),getString(R.string.getting_verify_code));
        mTask = new AsyncTask<Void, Integer, Integer>() {
            @Override
            protected void onPostExecute(Integer integer) {
                if(dlg.isShowing())
                    dlg.dismiss();
                super.onPostExecute(integer);
                mTask = null;
                // The result is 0 on success, 9077 for a phone the server does not know, 9002 when
                // an exception was thrown, and otherwise the HTTP status or the value from
                // getWebserviceURL.
                if(integer ==9077) {
                    new AlertDialog.Builder(VerifyCodeActivity.this)
                            .setTitle(R.string.app_name)
                            .setMessage("您的手机号码未在幼儿园登记，或者幼儿园未开通业务，请您联系老师登记后重新注册。")
                            .setPositiveButton("确定",null)
                            .show();
                }
                else if(integer!=0){
                    Toast.makeText(VerifyCodeActivity.this,R.string.get_verify_code_error,Toast.LENGTH_SHORT)
                            .show();
                }
                else{
                    // Advances only from the phone step; a re-request made on the code step stays
                    // there and just restarts the countdown.
                    if(mAnimator.getDisplayedChild() == 0)
                        showNext();
                    // The current view is now the code step, and its hint is formatted with
                    // mVerifyCodeNO, which doInBackground has just set; for example a response
                    // body of "3" gives a hint formatted with 3.
                    EditText et = (EditText)mAnimator.getCurrentView().findViewById(R.id.verification_code_code);
                    et.setHint(String.format(getString(R.string.input_verify_code),mVerifyCodeNO));

                    waitingForVerifyCode();
                }
            }

            @Override
            protected Integer doInBackground(Void... params) {
                try {
                    // A non-zero lookup result stops before any HTTP request and becomes the
                    // task's result.
                    int lookupResult = App.getWebserviceURL(VerifyCodeActivity.this,mPhone);
                    if(lookupResult!=0)
                        return lookupResult;

                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    // The request goes to this base plus "/verify_code/" and the trimmed phone
                    // number.
                    String nodeServer = preferences.getString("key-nodejs-url",null);
                    OkHttpClient client = TheApp.HTTP_CLIENT;
                    Request r = new Request.Builder()
                            .url(nodeServer+"/verify_code/"+mPhone)
                            .build();

                    Response response = client.newCall(r).execute();
                    int code = response.code();
                    if(code == 200)
                    {
                        String s = response.body().string();
                        // The body must be a plain integer; anything else throws
                        // NumberFormatException, which the catch turns into 9002. The field is
                        // written here on a pool thread and read afterwards in onPostExecute.
                        mVerifyCodeNO = Integer.parseInt(s);
                        //十分钟后过期
                        getPreferences(0).edit()
                                .putLong(EXPIRE_TIME,SystemClock.elapsedRealtime()+10*60*1000L)
                                .putInt(KEY_VERIFY_CODE_INDEX,mVerifyCodeNO)
                                .apply();
                    }else {
                        // Closes the unread body before returning the status code as the result.
                        response.body().close();
                        return code;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return 9002;
                }
                return 0;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Counts up once a second on a pool thread, publishing elapsed seconds so the label shows the
     * timeout minus the elapsed time; after the last tick the label becomes an underlined retry
     * prompt.
     */
    private void waitingForVerifyCode()
    {
        mTask = new AsyncTask<Void, Integer, Integer>() {

            TextView mWaitingDesc;
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mWaitingDesc = (TextView)findViewById(R.id.verify_code_fetch_time_desc);

                // Starts the label at the full timeout and clears the underline that an earlier
                // finished countdown set in onPostExecute.
                mWaitingDesc.setText(String.format(getString(R.string.geting_verify_code_need_about_x_seconds),VERIFY_CODE_TIMEOUT_SECONDS));
                mWaitingDesc.setPaintFlags(mWaitingDesc.getPaintFlags()&~Paint.UNDERLINE_TEXT_FLAG);
            }

            @Override
            protected void onPostExecute(Integer integer) {
                super.onPostExecute(integer);
                mTask = null;

                mWaitingDesc.setText(R.string.retry_get_verify_code);
                mWaitingDesc.setPaintFlags(mWaitingDesc.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                mWaitingDesc.setText(R.string.input_verify_code_blow);
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
                mWaitingDesc.setText(String.format(getString(R.string.geting_verify_code_need_about_x_seconds),VERIFY_CODE_TIMEOUT_SECONDS - values[0]));
            }

            @Override
            protected Integer doInBackground(Void... params) {
                int time = 0;
                // cancel(true) interrupts the sleep, the catch loops back, and isCancelled then
                // ends the loop. The break is reached only once time has reached the timeout; for
                // example, after the sixtieth publish the next sleep falls through to it.
                while (!isCancelled()) {
                    try {
                        Thread.sleep(1000);
                        if (time < VERIFY_CODE_TIMEOUT_SECONDS) {
                            publishProgress(++time);
                            continue;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        continue;
                    }
                    break;
                }

                return 0;
            }


        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Moves to the code step without a new request, reusing mVerifyCodeNO from the bundle or from
     * hasVerifyed; the phone field must still be non-empty.
     */
    public void onVerifyCodeRequestedAlready(View view)
    {
        EditText et = (EditText)findViewById(R.id.verify_code_0_phone);
        mPhone = et.getText().toString().trim();
        if(TextUtils.isEmpty(mPhone))
        {
            et.setError(getString(R.string.input_number));
            et.requestFocus();
            return;
        }

        EditText et2 = (EditText)findViewById(R.id.verification_code_code);
        et2.setHint(String.format(getString(R.string.input_verify_code),mVerifyCodeNO));

        showNext();
    }

    /**
     * Stores the entered text in mVerifyCode and stops the countdown; an empty entry only sets an
     * error and leaves the countdown running.
     */
    public void onVerifyCodeGotten(View view)
    {
        EditText et = (EditText)findViewById(R.id.verification_code_code);
        mVerifyCode = et.getText().toString();
        if(TextUtils.isEmpty(mVerifyCode))
        {
            et.setError(getString(R.string.input_correct_verify_code));
        }
        else
        {
            et.setError(null);
            if(mTask!=null) {
                mTask.cancel(true);
                mTask = null;
            }
        }
    }

    /**
     * True when now lies within ten minutes on either side of the saved expiry, and the stored
     * index is then written into no[0]; a saved value of 0 means no request was stored. Example: a
     * request at 100000 ms stores 700000, so now from 100000 up to 1299999 counts.
     */
    private boolean hasVerifyed(int[] no)
    {
        long time = getPreferences(0).getLong(EXPIRE_TIME, 0);
        //有效期内10分钟
        if(time!=0) {
            long now = SystemClock.elapsedRealtime();
            if(now >= (time - 10 * 60 * 1000L)&& (now - time)<(10*60*1000L))
            {
                no[0] = getPreferences(0).getInt(KEY_VERIFY_CODE_INDEX,0);
                return true;
            }
        }
        return false;
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the step and index that onCreate restores from the bundle.
        outState.putInt(KEY_STEP,mAnimator.getDisplayedChild());
        outState.putInt(KEY_VERIFY_CODE_INDEX,mVerifyCodeNO);
    }

    /**
     * Cancels whatever task is running before sliding forward, so a countdown does not keep
     * updating a step the user has left.
     */
    protected void showNext()
    {
        if(mTask!=null) {
            mTask.cancel(true);
            mTask = null;
        }
        mAnimator.setInAnimation(this, R.anim.slide_in_right);
        mAnimator.setOutAnimation(this, R.anim.slide_out_left);

        mAnimator.showNext();
    }

    /**
     * Slides back the other way and, like onCreate, reveals verify_code_requested again when a
     * stored request is still within its window.
     */
    protected void showPrevious()
    {
        if(mTask!=null) {
            mTask.cancel(true);
            mTask = null;
        }
        mAnimator.setInAnimation(this, android.R.anim.slide_in_left);
        mAnimator.setOutAnimation(this, android.R.anim.slide_out_right);
        mAnimator.showPrevious();
        int[] no = new int[1];
        if(hasVerifyed(no))
        {
            findViewById(R.id.verify_code_requested).setVisibility(View.VISIBLE);
            mVerifyCodeNO = no[0];
        }
    }

    @Override
    public void onBackPressed() {
        // Back walks through earlier steps first and leaves the activity only from the first step.
        if(mAnimator.getDisplayedChild()!=0)
            showPrevious();
        else
            super.onBackPressed();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate behaves like back.
        if(item.getItemId() ==android.R.id.home)
        {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch that reaches the activity clears the error on the focused text field; returning
        // false leaves the event unconsumed.
        View ed = getCurrentFocus();
        if(ed!=null && ed instanceof TextView)
            ((TextView)ed).setError(null);
        return false;
    }

    /**
     * Expects the button's parent to hold the password field as its first child; switches between
     * masked and plain text, swaps the icon, and puts the cursor back at its previous position.
     */
    public void onShowOrHidePwd(View view) {
        ImageButton ib = (ImageButton)view    ;
        ViewGroup vg = (ViewGroup)ib.getParent();
        final EditText passwordView = (EditText) vg.getChildAt(0);
        int sel = passwordView .getSelectionStart();

        if(passwordView.getTransformationMethod()!=PasswordTransformationMethod.getInstance()) {
            passwordView.setTransformationMethod(PasswordTransformationMethod.getInstance());
            passwordView.setSelection(sel);
            ib.setImageResource( R.drawable.ic_hide_pwd);
        }
        else
        {
            passwordView.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            ib.setImageResource(R.drawable.ic_show_pwd);
            passwordView.setSelection(sel);
        }
    }
}
