/*
 * Queries the external image store for _ID and file path, newest added first, and binds the paths
 * into a grid whose cells Glide fills with centre-cropped thumbnails. A tap moves that same Cursor
 * to the tapped position, returns the row's path as a file Uri with RESULT_OK and finishes. The
 * Cursor stays open until onDestroy closes it.
 */
package com.melraro.android.babyonline;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;

import com.bumptech.glide.Glide;
import com.melraro.android.lnas.babyonline.R;

import java.io.File;

/**
 * The device's pictures, newest first. The one tapped comes back as a file Uri under
 * "EXTRA_IMAGE_URL".
 */
public class ImagePickerActivity extends AppCompatActivity {

    public static final String EXTRA_IMAGE_URL = "EXTRA_IMAGE_URL";

    private Cursor mCursor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_picker);
        // _ID is in the projection because SimpleCursorAdapter requires an "_id" column.
        mCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA}, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        GridView grid = (GridView) findViewById(R.id.image_picker_grid);
        // Shown in place of the grid while the adapter has no rows.
        grid.setEmptyView(findViewById(android.R.id.empty));
        grid.setAdapter(new SimpleCursorAdapter(this, R.layout.image_picker_item, mCursor,
                new String[]{MediaStore.Images.Media.DATA}, new int[]{android.R.id.icon}, 0) {
            @Override
            public void setViewImage(ImageView v, String path) {
                Glide.with(ImagePickerActivity.this).load(new File(path)).centerCrop().into(v);
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Grid positions match Cursor rows, since the adapter holds this same Cursor.
                mCursor.moveToPosition(position);
                String path = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DATA));
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_IMAGE_URL, Uri.fromFile(new File(path))));
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The content query may return null.
        if (mCursor != null) {
            mCursor.close();
        }
        super.onDestroy();
    }
}
