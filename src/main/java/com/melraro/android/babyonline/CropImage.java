/*
 * Shows a spinner while an AsyncTask on the thread pool reads the source picture. It cuts the
 * largest centred rectangle whose width-to-height ratio equals screen width over header height,
 * and writes it to the target Uri as JPEG at quality 90. onPostExecute always ends with RESULT_OK,
 * so a caller tells failure by the missing "croped-img-path" extra.
 */
package com.melraro.android.babyonline;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ProgressBar;

import com.melraro.android.lnas.babyonline.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Crops the picture of "original-img-path" about its centre to the proportions of the home
 * header, and writes it as JPEG to "croped-img-path". The result carries that Uri, or none when
 * the picture cannot be read.
 */
public class CropImage extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new ProgressBar(this));
        final Uri source = getIntent().getParcelableExtra("original-img-path");
        final Uri target = getIntent().getParcelableExtra("croped-img-path");
        // Worked example: a 1080-pixel-wide screen with a 360-pixel header gives an aspect of 3.0.
        final float aspect = (float) getResources().getDisplayMetrics().widthPixels
                / getResources().getDimensionPixelSize(R.dimen.main_header_profile_height);
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    Bitmap picture;
                    try (InputStream in = getContentResolver().openInputStream(source)) {
                        picture = BitmapFactory.decodeStream(in);
                    }
                    if (picture == null) {
                        return false;
                    }
                    int width = picture.getWidth();
                    // Full width is tried first: a 4000x3000 picture with aspect 3 gives height
                    // round(4000 / 3) = 1333, which fits.
                    int height = Math.round(width / aspect);
                    // A picture too short for full width is cut by height: 1000x200 needs 333, so
                    // height drops to 200 and width becomes 600.
                    if (height > picture.getHeight()) {
                        height = picture.getHeight();
                        width = Math.round(height * aspect);
                    }
                    // The offsets centre the cut; for 1000x200 cut to 600x200, x = (1000 - 600) /
                    // 2 = 200 and y = 0.
                    Bitmap cropped = Bitmap.createBitmap(picture, (picture.getWidth() - width) / 2,
                            (picture.getHeight() - height) / 2, width, height);
                    try (OutputStream out = getContentResolver().openOutputStream(target)) {
                        return cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    }
                } catch (IOException | RuntimeException e) {
                    App.logException(e);
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean done) {
                Intent data = new Intent();
                if (done) {
                    data.putExtra("croped-img-path", target);
                }
                setResult(RESULT_OK, data);
                finish();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
