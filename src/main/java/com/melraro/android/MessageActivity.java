/*
 * Backs a message list with the local "school_message" table and a paged HTTP endpoint that
 * returns JSON arrays. The inherited load hooks work in one pattern: build a URL from the
 * inherited mNodeServerUrl and a stored "my_index", fetch it with the shared client, and hand the
 * array to BabyOnlineSQLiteOpenHelper.insert. Whenever at least one row is inserted, a new cursor
 * over the whole table is returned for the caller to display. A request that fails, returns a
 * non-200 status or inserts nothing leaves the table unchanged.
 */
package com.melraro.android;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.melraro.android.babyonline.App;
import com.melraro.android.babyonline.TheApp;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.babyonline.data.Message;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;

public class MessageActivity extends NotificationsActivity {


	@Override
	protected Object doLoadMore(int current_pos, boolean head_item) {
        OkHttpClient c = TheApp.HTTP_CLIENT;

        // The inherited mCursor must already hold the displayed rows, because the index of the row
        // at current_pos anchors the next page of 10.
        mCursor.moveToPosition(current_pos);
        
        Request r = new Request.Builder()
                .url(String.format("%s/master/sms?%s=%d&count=10", mNodeServerUrl,head_item?"to_index":"from_index",mCursor.getInt(mCursor.getColumnIndex("my_index"))))
                .build();

        try {
			Response resp =  c.newCall(r).execute();
			if (resp.code() == 200) {
				JSONArray   msgs = new JSONArray(resp.body().string());
				
				int count = BabyOnlineSQLiteOpenHelper.insert(getApplicationContext(), Message.class, msgs);
				
				if (count > 0) {
					
					return BabyOnlineSQLiteOpenHelper.getDB().query("school_message", null, null, null, null, null, null);
				}
			} else {
				resp.body().close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			App.logException(e);
		} catch (JSONException e) {
			e.printStackTrace();
			App.logException(e);
		}
		
		// Reached on errors, non-200 replies and zero inserts; the boxed -1 is returned instead of
		// a cursor.
		return -1;
	}

	@Override
	protected Object doLoadLocal() {
		SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();

		Cursor c = db.query("school_message", 
				null,
				null,
				null,
				null,
				null,
				null);
		
		// An empty table yields null rather than an empty cursor; a non-empty cursor is handed to
		// the caller still open.
		if (! c.moveToFirst()) {
			c.close();
			c = null;
		}
		return c;
	}

	@Override
	protected Object doLoadRemote(Object[] params) {

		SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();

		// Reads only the highest stored "my_index" (descending order, limit 1) to find where the
		// server should resume.
		Cursor c = db.query("school_message", 
				new String[]{"my_index"},
				null,
				null,
				null,
				null,
				"my_index DESC", 
				String.valueOf(1));

		String url;
		
		if (! c.moveToFirst()) {
			// With nothing stored, asks for the first 10 messages; otherwise asks for everything
			// after the highest index held.
			url = String.format("%s/master/sms?count=%d", mNodeServerUrl,10);
		} else {
			url = String.format("%s/master/sms?from_index=%d", mNodeServerUrl,c.getInt(c.getColumnIndex("my_index")));
		}
		c.close();

        OkHttpClient client = TheApp.HTTP_CLIENT;

        Request request = new Request.Builder()
                .url(url)
                .build();
        
        try {
			Response resp =  client.newCall(request).execute();
			int status = resp.code();
			if (status == 200) {
				JSONArray   msgs = new JSONArray(resp.body().string());
				
				int count = BabyOnlineSQLiteOpenHelper.insert(getApplicationContext(), Message.class, msgs);

				if (count > 0) {
					return db.query("school_message", null, null, null, null, null, null);
				}
			} else {
				resp.body().close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			App.logException(e);
		} catch (JSONException e) {
			e.printStackTrace();
			App.logException(e);
		}

		
		// Null tells the caller that no new rows arrived.
		return null;
	}
	
	@Override
	public void onAdd(View v)
	{
		Intent intent = new Intent(this, SendSMSMessage.class);
		// Passes the school index on, defaulting to 0 when this activity was started without one.
		intent.putExtra("extra-school-idx", getIntent().getIntExtra("extra-school-idx", 0));
		startActivityForResult(intent,  101);
	}
}
