/*
 * Records an arrival or departure for one child on behalf of one linked person, posting it to the
 * server and mirroring it into the local "attendence" table. onCreate needs a child index, a user
 * index and a server URL in preferences, and finishes at once if any is missing. It preselects the
 * direction from the time of day, then initParents builds one radio button per linked person,
 * whose view id carries that person's index. onCheckedChanged copies the checked button's id into
 * mPuchUserIdx, which onPuchCard sends in a background request. On success the activity closes
 * with RESULT_OK; on failure it stays open and shows the result code.
 */
package com.melraro.android;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.melraro.android.babyonline.App;
import com.melraro.android.babyonline.TheApp;
import com.melraro.android.babyonline.data.Attendence;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.lnas.babyonline.R;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class PuchCardActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {

	private int								mBabyIdx;
	String 									mNodeServerUrl;
	private Cursor							mParentsCursor;

	/**
	 * Person chosen in the radio list; stays 0 if the child has no linked persons.
	 */
	private int								mPuchUserIdx;
	/**
	 * Person selected by default when the list is built.
	 */
	private int 							mUsrIdx;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_puch_card);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		mBabyIdx = getIntent().getIntExtra("extra-baby-idx", 0);
		mUsrIdx = getIntent().getIntExtra("extra_user_index", 0);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		mNodeServerUrl = sp.getString("key-nodejs-url", null);
		
		if ( mNodeServerUrl == null || 
				mBabyIdx == 0 || mUsrIdx == 0) {
			finish();
			return;
		}

        Calendar date = Calendar.getInstance();
        int hour = date.get(Calendar.HOUR_OF_DAY);

        // Before noon counts as an arrival: at 11:59 "enter" is checked, and from 12:00 "leave"
        // is.
        boolean is_enter = hour < 12;
		((RadioButton)findViewById(R.id.puch_card_enter)).setChecked(is_enter);
        ((RadioButton)findViewById(R.id.puch_card_leave)).setChecked(!is_enter);
		
		initParents();
	}
	
	private void initParents() {
		SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
		
		// Selects every person whose index appears in a BabyUserRelation row for this child.
		String 									sql = String.format("select * from %s where %s in (select %s from %s where %s=%d)", 
					"person",
					"my_index",
					"u_index",
					"BabyUserRelation",
					"b_index",
					mBabyIdx
					);
		
		if (App.DEBUG) {
			Log.i(PuchCardActivity.class.getSimpleName(), sql);
		}		
		
		// Closes the previous cursor so a rebuild does not leak it.
		if(mParentsCursor != null)
		{
			mParentsCursor.close();
		}
		mParentsCursor = db.rawQuery(sql, null);
		
		
		ViewGroup 					vg = (ViewGroup) findViewById(R.id.puch_card_parent_container);
		vg.removeAllViews();

		boolean selected = false;
		RadioButton                 rb ;

		for (mParentsCursor.moveToFirst();!mParentsCursor.isAfterLast(); mParentsCursor.moveToNext()) {
			rb = new RadioButton(this);
			// Converts 40 dp to pixels; at a density of 2.0 this gives 80.
			rb.setMinHeight(Math.round(40 * getResources().getDisplayMetrics().density));
			rb.setGravity(Gravity.CENTER_VERTICAL);
			rb.setTextColor(getResources().getColorStateList(R.color.puch_card_item_text_color));
			rb.setText(mParentsCursor.getString(mParentsCursor.getColumnIndex("relation")));
			int user_index = mParentsCursor.getInt(mParentsCursor.getColumnIndex("my_index"));
			// The button id doubles as the person index that onCheckedChanged reads back.
			rb.setId(user_index);
			// The listener is attached before setChecked so the initial selection already updates
			// mPuchUserIdx.
			rb.setOnCheckedChangeListener(this);

			if (user_index == mUsrIdx) {
				selected = true;
				rb.setChecked(true);
			} else {
				rb.setChecked(false);
			}

			vg.addView(rb, new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT,
					RadioGroup.LayoutParams.WRAP_CONTENT));
		}
		
		// If the default person is not linked to this child, the first button is checked so a
		// person is still chosen.
		if (!selected && vg.getChildCount() > 0) {
			rb = (RadioButton) vg.getChildAt(0);
			rb.setChecked(true);
		}
		
		
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int 			id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}


	public void onPuchCard(View v)
	{
		final ProgressDialog pd = ProgressDialog.show(this, null, "请稍候");

		RadioButton enter = (RadioButton) findViewById(R.id.puch_card_enter);
		
		// The server direction code is 0 for arrival and 1 for departure.
		final int direction = enter.isChecked()? 0 : 1;
		
		new AsyncTask<Void,Integer,Integer>()
		{

			@Override
			protected Integer doInBackground(Void... params) {
				Integer					result_code;
				
				String                  url = String.format("%s/attendance/%d", mNodeServerUrl, mBabyIdx);
				RequestBody             body = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), TheApp.namesAndValuesToQueryString("direct",direction, "user", mPuchUserIdx));
				Request                 r = new Request.Builder()
						.url(url)
						.post(body)
						.build();
				
				
				try {
					Call c =  TheApp.HTTP_CLIENT.newCall(r);
					Response resp = c.execute();
					int status_code = resp.code();
					
					if (status_code == 200) {
						// A 200 reply body is expected to be the new attendance index as plain
						// text, which becomes the local row's key.
						int att_idx = Integer.parseInt(resp.body().string());
						
						ContentValues cv = new ContentValues();
						
						cv.put(Attendence.INDEX, att_idx);
						cv.put("direct", direction);
						// The timestamp is taken on the device in its default time zone when the
						// reply arrives, not when the button was pressed.
						cv.put("punchedtime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format( new Date()));
						cv.put("attendance_user_index", mPuchUserIdx);
						cv.put("baby_index", mBabyIdx);
				 
						BabyOnlineSQLiteOpenHelper.fixCols(cv, Attendence.class);
						SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
						db.insert("attendence", null,cv);
						
						result_code = 0;
					} else {
						// Closes the unread body so the connection is released.
						resp.body().close();
						result_code = status_code;
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
					App.logException(e);
					return -2;
				} catch (IOException e) {
					e.printStackTrace();
					App.logException(e);
					return -1;
				}
				
				return result_code;
			}

			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				// Runs on the UI thread, so the dialog is always dismissed before the result is
				// shown.
				pd.dismiss();
				if (0 == result) {
					Toast.makeText(PuchCardActivity.this, "打卡成功", Toast.LENGTH_SHORT).show();
					setResult(RESULT_OK);
					finish();
				} else {
					Toast.makeText(PuchCardActivity.this,String.format("打卡未成功(%d)",result),Toast.LENGTH_SHORT).show();
				}
			}
			
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	protected void onDestroy() {
		if (mParentsCursor != null) {
			mParentsCursor.close();
		}
		super.onDestroy();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Unchecking the previous button fires this too, so only the newly checked button may
		// overwrite the selection.
		if (isChecked) {
			mPuchUserIdx = buttonView.getId();
		}
	}
}
