/*
 * Lists the rows of the local table "notify" in a RecyclerView held by the CursorRecyclerActivity
 * base, with the highest "my_index" first. The base's local, remote and load-more callbacks each
 * hand their value to show, which swaps in a new Cursor and closes the old one, so one Cursor at a
 * time stays open here. Each row binds "content" and "sendtime" into the two text views of
 * notification_item. The floating button passes this screen's extras on to SendNotifyActivity.
 */
package com.melraro.android;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.lnas.babyonline.R;

/**
 * The school's notifications, from the table "notify"; subclasses load other tables. Every load
 * that gives a Cursor replaces the one shown, and the add button opens the sending screen.
 */
public class NotificationsActivity extends CursorRecyclerActivity {

    /**
     * The URL saved under "key-nodejs-url", or null when none has been stored yet.
     */
    protected String mNodeServerUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before the loads start in super.onCreate.
        mNodeServerUrl = PreferenceManager.getDefaultSharedPreferences(this).getString("key-nodejs-url", null);
        super.onCreate(savedInstanceState);
        findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAdd(v);
            }
        });
    }

    @Override
    protected boolean loadMoreAvailable() {
        // Reports that more rows can always be loaded.
        return true;
    }

    @Override
    protected Object doLoadLocal() {
        // With a null selection and null columns the query reads every row and column, and the
        // sort puts the highest "my_index" at the top.
        Cursor c = BabyOnlineSQLiteOpenHelper.getDB().query("notify", null, null, null, null, null, "my_index DESC");
        // An empty table yields null instead of an empty Cursor, so show leaves the current list
        // in place.
        if (!c.moveToFirst()) {
            c.close();
            c = null;
        }
        return c;
    }

    @Override
    protected void doneLoadLocal(Object value) {
        show(value);
    }

    @Override
    protected void doneLoadRemote(Object value) {
        show(value);
        // The value is shown first and then handed on to the base.
        super.doneLoadRemote(value);
    }

    @Override
    protected void doneLoadMore(long id, Object o) {
        show(o);
    }

    /**
     * Anything other than a Cursor, null included, is ignored, so an empty or failed load keeps
     * the rows already shown.
     */
    private void show(Object value) {
        if (value instanceof Cursor) {
            if (mCursor != null) {
                mCursor.close();
            }
            mCursor = (Cursor) value;
            mRecycler.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    protected RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(this).inflate(R.layout.notification_item, parent, false);
        return new RecyclerView.ViewHolder(v) {
        };
    }

    @Override
    protected void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The columns are read from whichever row mCursor stands on once super.onBindViewHolder
        // has run.
        super.onBindViewHolder(holder, position);
        ((TextView) holder.itemView.findViewById(android.R.id.text1))
                .setText(mCursor.getString(mCursor.getColumnIndex("content")));
        ((TextView) holder.itemView.findViewById(android.R.id.text2))
                .setText(mCursor.getString(mCursor.getColumnIndex("sendtime")));
    }

    public void onAdd(View v) {
        Intent intent = new Intent(this, SendNotifyActivity.class);
        // Copies every extra of the intent that started this screen onto the new one.
        intent.putExtras(getIntent());
        startActivity(intent);
    }
}
