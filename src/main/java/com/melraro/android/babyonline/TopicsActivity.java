/*
 * Fills a sender's name and photo views from the locally stored person table.
 */
package com.melraro.android.babyonline;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.lnas.babyonline.R;

/**
 * The topics of a class or school.
 */
public class TopicsActivity extends AppCompatActivity {

    /**
     * Shows the sender's name and photo from the known persons. False when the sender is not
     * one of them.
     */
    public static boolean bindSender(Context context, ImageView photo, TextView name, int senderIndex) {
        // Looks up the person whose server index equals senderIndex. my_index is unique, so at
        // most one row matches.
        Cursor c = BabyOnlineSQLiteOpenHelper.getDB().query("person", new String[]{"name", "photourl"},
                "my_index=?", new String[]{String.valueOf(senderIndex)}, null, null, null);
        try {
            if (!c.moveToFirst()) {
                // The views are left untouched, and the finally block still closes the cursor.
                return false;
            }
            name.setText(c.getString(0));
            String url = c.getString(1);
            // With no photo URL the default user icon is shown. Otherwise the thumbnail loads,
            // with that icon as a placeholder until it arrives.
            if (TextUtils.isEmpty(url)) {
                photo.setImageResource(R.drawable.ic_user);
            } else {
                Glide.with(context).load(AppGlobals.thumbnailUrl(url)).placeholder(R.drawable.ic_user).into(photo);
            }
            return true;
        } finally {
            c.close();
        }
    }
}
