/*
 * Shows one child's family members and recent attendance, and refreshes that attendance from the
 * server. onCreate reads the baby and user indexes from the intent and fills both panels from the
 * local SQLite database. It then starts a background task that calls queryAndSaveAttendance to
 * store new rows, and redraws the attendance panel if any arrived. Each panel pairs a RadioGroup
 * with a ViewAnimator, so radio i selects animator child i. That pairing only holds while both are
 * rebuilt in the same order. The family cursor stays open between rebuilds, because the photo
 * click handlers read from it.
 */
package com.melraro.android;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.bumptech.glide.Glide;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.melraro.android.babyonline.AddUserActivity;
import com.melraro.android.babyonline.App;
import com.melraro.android.babyonline.TheApp;
import com.melraro.android.babyonline.UserProfileActivity;
import com.melraro.android.babyonline.data.Attendence;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.babywebhelper.Log;
import com.melraro.android.lnas.babyonline.R;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BabySafeActivity extends AppCompatActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    private static final String TAG = BabySafeActivity.class.getSimpleName();
    private static final int REQUEST_ADD_OR_MDY_FAMILY = 0x1111;
    /**
     * Day tabs over the attendance panel; its RadioButton children are read by position, one for
     * each child of the attendance ViewAnimator.
     */
    RadioGroup mAttendanceIndicator;
    /**
     * Family tabs, rebuilt with one radio per person and in the same order as the photos in the
     * family ViewAnimator.
     */
    RadioGroup mParentsIndicator;
    private int mBabyIdx;
    /**
     * Kept open after initFamilyWithBabyInfo, so photo clicks can read the clicked person's row.
     * It is closed only when replaced or in onDestroy.
     */
    private Cursor mFamilyCursor;
    private int mUserIdx;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_baby_safe);
        mBabyIdx = getIntent().getIntExtra("extra-baby-idx", 0);
        mUserIdx = getIntent().getIntExtra("extra_user_index", 0);
        // A baby index of 0, which is also the default when the extra is missing, ends the screen
        // before any view or query is set up.
        if (mBabyIdx == 0) {
            finish();
        } else {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

            mAttendanceIndicator = (RadioGroup) findViewById(R.id.baby_safe_attendance_indicator);
            mParentsIndicator = (RadioGroup) findViewById(R.id.baby_safe_parents_indicator);

            ViewAnimator familyContainer = (ViewAnimator) findViewById(R.id.baby_safe_family_profile_container);
            familyContainer.setInAnimation(BabySafeActivity.this, android.support.design.R.anim.abc_fade_in);
            familyContainer.setOutAnimation(BabySafeActivity.this, android.support.design.R.anim.abc_fade_out);

            ViewAnimator attendanceContainer = (ViewAnimator) findViewById(R.id.baby_safe_attendance_container);
            attendanceContainer.setInAnimation(BabySafeActivity.this, android.support.design.R.anim.abc_fade_in);
            attendanceContainer.setOutAnimation(BabySafeActivity.this, android.support.design.R.anim.abc_fade_out);

            View add_parent = findViewById(R.id.baby_safe_add_parent);
            add_parent.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent i = new Intent(BabySafeActivity.this, AddUserActivity.class);
                    i.putExtra("extra-baby-idx", mBabyIdx);
                    i.putExtra("extra-baby-name", getIntent().getStringExtra("extra-baby-name"));
                    startActivityForResult(i, REQUEST_ADD_OR_MDY_FAMILY);
                }
            });
            // The add button shows only when TheApp.isUser says so and the
            // "enable_add_parent_by_user" preference is on. A missing preference counts as on.
            if (!TheApp.isUser(this)) {
                add_parent.setVisibility(View.GONE);
            } else {
                boolean enable_add_parent_by_user = PreferenceManager
                        .getDefaultSharedPreferences(this).getBoolean("enable_add_parent_by_user", true);
                if (enable_add_parent_by_user) {
                    add_parent.setVisibility(View.VISIBLE);
                } else {
                    add_parent.setVisibility(View.GONE);
                }
            }

            // Local data is drawn first so the screen is filled at once. The network result can
            // only add rows and trigger a redraw later.
            initFamilyWithBabyInfo();
            initAttendance();
            new AsyncTask<String, Cursor, Integer>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    showProgress(true);
                }

                @Override
                protected Integer doInBackground(String... params) {
                    return queryAndSaveAttendance(BabySafeActivity.this, mBabyIdx);
                }

                @Override
                protected void onCancelled() {
                    super.onCancelled();
                    showProgress(false);
                }

                @Override
                protected void onPostExecute(Integer result) {
                    // A positive result is the number of rows the server returned. Zero covers
                    // both an empty reply and a failed request, and neither causes a redraw.
                    if (result > 0) {
                        BabySafeActivity.this.initAttendance();
                    }
                    showProgress(false);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }


    }

    /**
     * Blocks on an HTTP call and a database transaction, so it must run off the main thread, as
     * the AsyncTask above arranges. Returns the number of records written, or 0 when the server
     * answers with anything but 200, or when reading or parsing fails.
     */
    public static int queryAndSaveAttendance(Context context, int baby_index) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String nodejs_url = sp.getString("key-nodejs-url", null);

        SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
        Cursor cursor = db.query("attendence", new String[]{Attendence.INDEX}, "baby_index=?", new String[]{String.valueOf(baby_index)}, null, null, Attendence.INDEX + " DESC", String.valueOf(1));
        String url;
        // With stored rows of this baby it asks only for records after its highest stored index. For
        // baby 7 and index 120 that is "<nodejs-url>/attendance/7?from_index=120". With none it
        // asks for the latest 10.
        if (cursor.moveToFirst()) {
            url = String.format("%s/attendance/%d?from_index=%d", nodejs_url, baby_index, cursor.getInt(cursor.getColumnIndex("my_index")));
        } else {
            url = String.format("%s/attendance/%d?count=%d", nodejs_url, baby_index, 10);
        }
        cursor.close();

        Request request = new Request.Builder()
                .url(url)
                .build();
        try {
            Response response = TheApp.HTTP_CLIENT.newCall(request).execute();
            if (response.code() == 200) {
                try {
                    // All replies are written in one transaction. If parsing throws partway,
                    // endTransaction runs without setTransactionSuccessful, so the rows already
                    // replaced are rolled back.
                    db.beginTransaction();

                    String s = response.body().string();
                    JSONArray array = new JSONArray(s);
                    ContentValues cv = new ContentValues();
                    for (int i = 0; i < array.length(); i++) {
                        cv.clear();
                        JSONObject att = array.getJSONObject(i);
                        // The server objects are tagged with the baby index before conversion, so
                        // each stored row is tied to this baby.
                        att.put("baby_index", baby_index);
                        BabyOnlineSQLiteOpenHelper.json2contentValue(att, cv);
                        BabyOnlineSQLiteOpenHelper.fixCols(cv, Attendence.class);
                        // replace is SQLite's INSERT OR REPLACE, so a record that is fetched again
                        // overwrites the stored row with the same key instead of failing.
                        db.replace("attendence", null, cv);
                    }
                    db.setTransactionSuccessful();

                    return array.length();
                } finally {
                    db.endTransaction();
                }
            } else {
                Log.w(TAG, String.format("%s result :%d,detail:%s", url, response.code(), response.body().string()));
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            App.logException(ex);
        } catch (JSONException e) {
            e.printStackTrace();
            App.logException(e);
        }

        return 0;
    }

    /**
     * Returns the position of the first checked Checkable child, or -1 when none is checked.
     * Positions count every child, including ones that are not Checkable.
     */
    private static int indexOf(RadioGroup parent) {
        int index = -1;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View v = parent.getChildAt(i);
            if (v instanceof Checkable) {
                if (((Checkable) v).isChecked()) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

    public void showProgress(boolean show) {

        setProgressBarIndeterminateVisibility(show);
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        MobclickAgent.onPause(this);
        super.onPause();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // This fires for the button being unchecked as well as the one being checked. Either way
        // the index comes from the group's current checked child, so both calls show the same
        // page.
        RadioGroup parent = (RadioGroup) buttonView.getParent();
        final int index = indexOf(parent);
        if (buttonView.getParent() == mParentsIndicator) {
            ViewAnimator parents =
                    (ViewAnimator) findViewById(R.id.baby_safe_family_profile_container);
            parents.setDisplayedChild(index);
        } else {
            ViewAnimator group = (ViewAnimator) findViewById(R.id.baby_safe_attendance_container);
            group.setDisplayedChild(index);
        }
    }

    /**
     * Fills each day page of the attendance animator, newest last. Child i-1 is the day count-i
     * days before today. With 3 children, child 2 is today, child 1 is yesterday and child 0 is
     * two days ago. Today's radio is checked and today's page is shown. Each RadioButton is taken
     * at the same position as its page, so the indicator needs at least as many RadioButton
     * children as the animator has pages.
     */
    private void initAttendance() {
        ViewAnimator attendanceContainer = (ViewAnimator) findViewById(R.id.baby_safe_attendance_container);
        int count = attendanceContainer.getChildCount();
        for (int i = count; i > 0; i--) {
            RadioButton rb = ((RadioButton) mAttendanceIndicator.getChildAt(i - 1));
            if (i == count) {
                // On the first pass the listener is set only after this call, so checking today's
                // tab does not switch pages here.
                rb.setChecked(true);
            }
            rb.setOnCheckedChangeListener(this);
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DAY_OF_YEAR, -(count - i));
            String date = new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
            c.add(Calendar.DAY_OF_YEAR, 1);
            String nextDay = new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());

            // The bounds are compared as text. This works because punchedtime begins with a
            // yyyy-MM-dd date: any time on the day sorts above the bare date and below the next
            // day's date.
            String sql = "SELECT punchedtime, direct, attendance_user_index, description FROM attendence " +
                    "WHERE punchedtime >= '" + date + "' AND punchedtime <= '" + nextDay + "'" +
                    "AND " + "baby_index" + "=" + mBabyIdx;
            Log.d("SQL", sql);
            // The day's rows are wrapped in an outer query so they are listed in punchedtime
            // order.
            sql = String.format("SELECT * FROM (%s) ORDER BY %s", sql, "punchedtime");
            SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
            Cursor cursor = db.rawQuery(sql, null);
            ViewGroup attendance = (ViewGroup) attendanceContainer.getChildAt(i - 1);
            initAttendance(this, attendance, cursor);
            cursor.close();
        }
        attendanceContainer.setDisplayedChild(attendanceContainer.getChildCount() - 1);
    }

    /**
     * Redraws one day page from an attendance cursor, one table row per record, with three text
     * cells each. The empty view shows when the cursor has no rows. The caller still owns the
     * cursor and closes it.
     */
    public static void initAttendance(Context context, ViewGroup item, Cursor cursor) {
        item.findViewById(android.R.id.empty).setVisibility(cursor.moveToFirst() ? View.GONE : View.VISIBLE);
        TableLayout attendanceContainer = (TableLayout) item.findViewById(R.id.baby_safe_attendance_item_attendance_container);
        attendanceContainer.removeAllViews();
        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            int direct = cursor.getInt(cursor.getColumnIndex("direct"));
            boolean isLeave = direct == 2;
            ViewGroup attView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.attendance_item_item, attendanceContainer, false);
            // The row is added before its cells are filled. If a row throws, the catch below
            // leaves it partly filled and moves on to the next record.
            attendanceContainer.addView(attView);
            TextView first = (TextView) attView.getChildAt(0);
            TextView second = (TextView) attView.getChildAt(1);
            TextView third = (TextView) attView.getChildAt(2);
            try {
                if (isLeave) {
                    first.setText("请假");
                    // description is either "days/reason" or just "days"
                    String desc = cursor.getString(cursor.getColumnIndex("description"));
                    // For "3/sick" the duration is "3", shown with the day suffix, and the reason
                    // is "sick". The reason comes from substring, not from split[1], so "2/a/b"
                    // keeps "a/b" as its reason.
                    String[] split = desc.split("/");
                    if (split.length > 1) {
                        String duration = split[0];
                        String reason = desc.substring(duration.length() + 1);
                        second.setText(String.format("%s天", duration));
                        third.setText(reason);
                    } else {
                        // A description without a slash shows only when it parses as an integer.
                        // Otherwise both cells stay blank.
                        second.setText(null);
                        third.setText(null);
                        String duration = split[0];

                        try {
                            Integer.parseInt(duration);
                            second.setText(String.format("%s天", duration));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    String text = direct == 0 ? "入园" : "离园";
                    first.setText(text);
                    String time = cursor.getString(cursor.getColumnIndex("punchedtime"));
                    // For a punchedtime of the form "<date> 08:15:00" only "08:15:00" is shown. A
                    // value with no space is shown whole.
                    String[] timeParts = time.split(" ");
                    if (timeParts != null && timeParts.length >= 2) {
                        second.setText(timeParts[1]);
                    } else {
                        second.setText(time);
                    }
                    int user_idx = cursor.getInt(cursor.getColumnIndex("attendance_user_index"));
                    // An index of 0 means no person is recorded as having punched. Otherwise the
                    // person's relation is looked up, and the cell is left blank if that person is
                    // not stored.
                    if (user_idx != 0) {
                        SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
                        Cursor usr = db.query("person",
                                new String[]{"relation"}, "my_index" + "=?", new String[]{String.valueOf(user_idx)}, null, null, null, null);
                        if (usr.moveToFirst()) {
                            String str = usr.getString(usr.getColumnIndex("relation"));
                            third.setText(String.format("打卡人:%s", str));
                        } else {
                            third.setText(null);
                        }
                        usr.close();
                    } else {
                        third.setText(null);
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Rebuilds the family panel from everyone linked to this baby through BabyUserRelation. For
     * each person it adds one photo to the animator and one radio to the indicator, in cursor
     * order. It then selects the signed-in user's tab, if that user is listed. With no linked
     * people it only shows the empty view and leaves any earlier pages in place.
     */
    private void initFamilyWithBabyInfo() {
        ViewAnimator parent =
                (ViewAnimator) findViewById(R.id.baby_safe_family_profile_container);
        if (mFamilyCursor != null)
            mFamilyCursor.close();
        String sql = String.format("SELECT * FROM %s WHERE %s IN " +
                        "(SELECT %s FROM %s WHERE %s = %d)",
                "person", "my_index",
                "u_index", "BabyUserRelation",
                "b_index", mBabyIdx);
        mFamilyCursor = BabyOnlineSQLiteOpenHelper.getDB().rawQuery(sql, null);
        if (!mFamilyCursor.moveToFirst()) {
            findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
        } else {
            parent.removeAllViews();
            mParentsIndicator.removeAllViews();
            // Five density-independent pixels, rounded to the nearest pixel. At density 2 that is
            // 10 + 0.5, truncated to 10.
            int margin = (int) (getResources().getDisplayMetrics().density * 5 + 0.5F);
            int parent_button_checked_index = 0;
            for (int i = 0; i < mFamilyCursor.getCount(); i++) {
                mFamilyCursor.moveToPosition(i);
                ImageView image = new ImageView(this);

                int imageSize = getResources().getDimensionPixelSize(R.dimen.topic_img_height);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        imageSize, imageSize);
                lp.topMargin = margin;
                lp.gravity = Gravity.CENTER;
                parent.addView(image, lp);
                final String path = mFamilyCursor.getString(mFamilyCursor.getColumnIndex("photourl"));
                if (!TextUtils.isEmpty(path)) {
                    App.decodeUrl(path);
                    Glide.with(this).load(path).centerCrop().placeholder(R.drawable.ic_user)
                            .into(image);
                } else {
                    Glide.with(this).load(R.drawable.ic_user).centerCrop()
                            .into(image);
                }
                RadioButton radio = (RadioButton) LayoutInflater.from(this)
                        .inflate(R.layout.naked_radiobutton, mParentsIndicator, false);
                radio.setText(mFamilyCursor.getString(
                        mFamilyCursor.getColumnIndex("relation")));
                mParentsIndicator.addView(radio, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                // The listener is attached before setChecked below, so checking the user's radio
                // also switches the animator to that photo.
                radio.setOnCheckedChangeListener(BabySafeActivity.this);
                final int index = mFamilyCursor.getInt(mFamilyCursor.getColumnIndex("my_index"));
                image.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The click uses the photo's position among its siblings to reposition the
                        // shared cursor, which matches the cursor row because photos are added in
                        // cursor order. The intent carries the signed-in user as "key-my-index"
                        // and the clicked person as "extra_user_index".
                        ViewGroup parent = (ViewGroup) v.getParent();
                        final int index = parent.indexOfChild(v);
                        mFamilyCursor.moveToPosition(index);
                        Intent i = new Intent(BabySafeActivity.this,
                                UserProfileActivity.class);
                        i.putExtra("key-my-index", mUserIdx);
                        int user_index = mFamilyCursor.getInt(mFamilyCursor.getColumnIndex("my_index"));
                        i.putExtra("extra-baby-idx", mBabyIdx);
                        i.putExtra("extra_user_index", user_index);
                        startActivityForResult(i, REQUEST_ADD_OR_MDY_FAMILY);
                    }
                });
                image.setTag(mFamilyCursor.getInt(mFamilyCursor.getColumnIndex("_id")));
                if (index == mUserIdx) {
                    parent_button_checked_index = i;
                    radio.setChecked(true);
                } else {
                    radio.setChecked(false);
                }

            }
            // A recorded position of 0 means either the user is first or is not listed. In both
            // cases the first radio is checked with its listener removed, so no page switch is
            // triggered. The animator keeps its current page, which after removeAllViews and
            // re-adding is the first photo.
            if (parent_button_checked_index != 0) {
                parent.setDisplayedChild(parent_button_checked_index);
            } else {
                if (mFamilyCursor.moveToFirst()) {
                    RadioButton rb = (RadioButton) mParentsIndicator.getChildAt(parent_button_checked_index);
                    rb.setOnCheckedChangeListener(null);
                    rb.setChecked(true);
                    rb.setOnCheckedChangeListener(this);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Both the add screen and the profile screen use this request code. A successful result
        // from either rebuilds the family panel.
        if (requestCode == REQUEST_ADD_OR_MDY_FAMILY && resultCode == RESULT_OK) {
            initFamilyWithBabyInfo();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        if (mFamilyCursor != null)
            mFamilyCursor.close();
        super.onDestroy();
    }

    /**
     * Opens the full attendance list for this baby. It takes a View so it can serve directly as a
     * click handler.
     */
    public void onMoreAttendance(View view) {
        Intent intent = new Intent(this, AttendanceListActivity.class);
        intent.putExtra("extra-baby-idx", mBabyIdx);
        startActivity(intent);
    }
}
