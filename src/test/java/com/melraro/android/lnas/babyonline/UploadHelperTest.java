/*
 * Uploads a JPEG through UploadHelper to the Backend server's image endpoint and checks the
 * uploadedFile table. The first upload posts the file, reports 200 and the new url, and records
 * the path, url and sizes. A second upload of the same file returns the stored url and adds no
 * image on the server.
 */
package com.melraro.android.lnas.babyonline;

import static com.melraro.android.testing.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.testing.Backend;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UploadHelperTest {

    @Rule
    public Backend backend = new Backend();

    /**
     * Collects onDone's url and status code. code starts at -1 so waitFor can tell when the
     * callback has run, and the adapter gets a handler on the main looper.
     */
    private static class Result extends UploadHelper.CallbackAdapter {
        String url;
        int code = -1;

        Result() {
            super(new Handler(Looper.getMainLooper()));
        }

        @Override
        public void onDone(String url, Throwable e, int code) {
            this.url = url;
            this.code = code;
        }
    }

    @Test
    public void uploadsAPictureOnceAndThenReusesItsUrl() throws Exception {
        File file = new File(Backend.context().getFilesDir(), "photo.jpg");
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        Uri uri = Uri.fromFile(file);
        String endpoint = backend.server.url() + "/image";

        final Result first = new Result();
        UploadHelper.upload(Backend.context(), uri, endpoint, new UploadHelper.ProgressListenerAdapter(), first);
        // The upload runs asynchronously, so the test polls until a code arrives.
        waitFor(() -> first.code != -1);
        assertEquals(200, first.code);
        assertTrue(first.url.startsWith(backend.server.url() + "/image/"));
        assertEquals(1, backend.server.imageCount());
        Cursor row = BabyOnlineSQLiteOpenHelper.getDB().rawQuery(
                "SELECT url, size, uploaded_size FROM uploadedFile WHERE path = ?", new String[]{file.getPath()});
        assertTrue(row.moveToFirst());
        assertEquals(first.url, row.getString(0));
        // Equal total and uploaded sizes mark the recorded upload as complete.
        assertEquals(row.getLong(1), row.getLong(2));
        row.close();

        final Result again = new Result();
        // A null progress listener is passed here, and the reuse still reports the url.
        UploadHelper.upload(Backend.context(), uri, endpoint, null, again);
        waitFor(() -> again.code != -1);
        assertEquals(first.url, again.url);
        // The image count stays at 1, which shows the file was not sent a second time.
        assertEquals(1, backend.server.imageCount());
    }
}
