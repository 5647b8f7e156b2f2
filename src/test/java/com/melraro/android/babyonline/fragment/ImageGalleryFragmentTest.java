/*
 * Hosts ImageGalleryFragment in a plain AppCompatActivity and checks its ViewPager. Given an SQL
 * argument, the fragment pages that query's rows and opens on the row whose _id was passed. It
 * offers a download button only on a page whose url is on the server. Given only a column name, it
 * pages what the media provider returns and must close that cursor when removed. Pictures is the
 * content provider registered under the media authority to return that cursor.
 */
package com.melraro.android.babyonline.fragment;

import static com.melraro.android.testing.Backend.row;
import static com.melraro.android.testing.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.melraro.android.babyonline.App;
import com.melraro.android.lnas.babyonline.R;
import com.melraro.android.testing.Backend;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ImageGalleryFragmentTest {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void pagesTheRowsOfItsQueryAndDownloadsTheServersPicture() throws Exception {
        // One JPEG encoded in memory serves as both the local file and the server's image, so
        // either page can decode it.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        File local = new File(Backend.context().getFilesDir(), "local.jpg");
        FileOutputStream out = new FileOutputStream(local);
        out.write(jpeg.toByteArray());
        out.close();
        String remote = backend.server.addImage(jpeg.toByteArray());
        // The first row points at a local path and the second at a server url; row returns the new
        // _id.
        row("uploadedFile", "path", "a", "url", local.getPath());
        long second = row("uploadedFile", "path", "b", "url", remote);

        Bundle args = new Bundle();
        args.putString(ImageGalleryFragment.EXTRA_SQL, "SELECT _id, url FROM uploadedFile ORDER BY _id");
        // Passing the second row's _id makes the pager open at position 1.
        args.putLong(BaseColumns._ID, second);
        ImageGalleryFragment gallery = new ImageGalleryFragment();
        gallery.setArguments(args);
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, gallery).commitNow();

        ViewPager pager = activity.findViewById(R.id.gallery_view_pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        final View download = activity.findViewById(R.id.image_btn_download_img);
        // The button appears only after the fragment has handled the current page, so waitFor
        // covers the asynchronous work.
        waitFor(() -> download.getVisibility() == View.VISIBLE);

        download.performClick();
        // The download is saved under App.sRoot in the download folder, named after the url's last
        // path segment.
        final File saved = new File(App.sRoot + "/下载/" + remote.substring(remote.lastIndexOf('/') + 1));
        waitFor(saved::exists);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("图片已保存为"));

        // The first page's url is a local file, so the download button hides.
        pager.setCurrentItem(0);
        assertEquals(View.GONE, download.getVisibility());
    }

    /** The device's pictures, as MediaStore lists them. */
    public static class Pictures extends ContentProvider {
        /**
         * Static so the test can reach, after the query, the cursor that was handed to the
         * fragment.
         */
        static MatrixCursor listed;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] cols, String where, String[] args, String order) {
            // The row has four values, so the projection the fragment asks for must have four
            // columns; MatrixCursor.addRow throws otherwise.
            listed = new MatrixCursor(cols);
            listed.addRow(new Object[]{"/sdcard/DCIM/1.jpg", 1, 0, "DCIM"});
            return listed;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    @Test
    public void theDevicesPicturesAreReleasedWhenTheGalleryIsLeft() {
        // Registering under the "media" authority routes the fragment's MediaStore queries to
        // Pictures.
        Robolectric.setupContentProvider(Pictures.class, "media");
        Bundle args = new Bundle();
        // With no SQL, only a column name, the fragment reads the device's pictures instead of the
        // database.
        args.putString(ImageGalleryFragment.EXTRA_COL_NAME, "_data");
        ImageGalleryFragment gallery = new ImageGalleryFragment();
        gallery.setArguments(args);
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, gallery).commitNow();
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.gallery_view_pager)).getAdapter().getCount());

        activity.getSupportFragmentManager().beginTransaction().remove(gallery).commitNow();
        // Removing the fragment must close the cursor it got from the provider.
        assertTrue(Pictures.listed.isClosed());
    }
}
