/*
 * Backs a RecyclerActivity list with a database cursor, using each row's "my_index" column as the
 * stable item id. The count is 0 while the cursor is null or closed, and onDestroy closes and
 * clears the cursor.
 */
package com.melraro.android;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;

public class CursorRecyclerActivity extends RecyclerActivity {

    protected Cursor mCursor;

    @Override
    protected boolean hasStableIds() {
        return true;
    }

    @Override
    protected void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cursor is moved after super returns, so an override that calls super first and then
        // reads mCursor sees the row at this position.
        super.onBindViewHolder(holder, position);
        mCursor.moveToPosition(position);
    }

    @Override
    protected int getItemCount() {
        return mCursor != null && !mCursor.isClosed() ? mCursor.getCount() : 0;
    }

    @Override
    protected void onDestroy() {
        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }
        super.onDestroy();
    }

    @Override
    protected long getItemId(int position) {
        // Returns -1 while no open cursor is set.
        long id = -1;
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.moveToPosition(position);
            id = mCursor.getInt(mCursor.getColumnIndex("my_index"));
        }
        return id;
    }
}
