/*
 * Runs ImagePickerActivity and CropImage on their own. The picker test registers a provider under
 * MediaStore's authority that answers every query with one row holding an id and a file path, then
 * taps the single grid cell and reads the returned Uri. The crop tests write a JPEG or an empty
 * file and pass source and target Uris through crop. They wait for CropImage to finish before
 * checking its result and the target file.
 */
package com.melraro.android.babyonline;

import static com.melraro.android.testing.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;

import com.melraro.android.lnas.babyonline.R;
import com.melraro.android.testing.Backend;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;

/** Picking and cropping a new header background, as the home screen starts them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureScreensTest {

    /**
     * Writes a blank ARGB_8888 bitmap of the given size as a JPEG at quality 90 into the app's
     * files directory, replacing any file of that name.
     */
    private static File picture(String name, int width, int height) throws IOException {
        File file = new File(Backend.context().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    @Test
    public void pickingAnImageReturnsItsFile() throws Exception {
        final File photo = picture("photo.jpg", 40, 30);
        // Registered under MediaStore's authority, so the picker's image query reaches this
        // provider.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                // The cursor takes the columns the picker asks for, and the row fills two of them,
                // an id first and the path second. MatrixCursor throws if the projection has
                // another number of columns.
                MatrixCursor c = new MatrixCursor(projection);
                c.addRow(new Object[]{1, photo.getPath()});
                return c;
            }
            @Override public String getType(Uri uri) { return null; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
            @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        });
        // With select_multiple_imgs false, a single tap is expected to return the picked image at
        // once.
        Intent intent = new Intent(Backend.context(), ImagePickerActivity.class).putExtra("select_multiple_imgs", false);
        Activity picker = Robolectric.buildActivity(ImagePickerActivity.class, intent).setup().get();
        GridView grid = picker.findViewById(R.id.image_picker_grid);
        // One row from the provider gives exactly one grid cell.
        assertEquals(1, grid.getAdapter().getCount());

        grid.performItemClick(grid.getChildAt(0), 0, grid.getAdapter().getItemId(0));
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The result carries the picture's file Uri under EXTRA_IMAGE_URL, the key HomeScreenTest
        // reads through ImagePickerActivity's constant.
        assertEquals(Uri.fromFile(photo), shadowOf(picker).getResultIntent().getParcelableExtra("EXTRA_IMAGE_URL"));
    }

    /**
     * Returns once CropImage is finishing, so its result code and result Intent are already set.
     */
    private static Activity crop(File source, File target) {
        Intent intent = new Intent(Backend.context(), CropImage.class)
                .putExtra("original-img-path", Uri.fromFile(source))
                .putExtra("croped-img-path", Uri.fromFile(target));
        Activity crop = Robolectric.buildActivity(CropImage.class, intent).setup().get();
        waitFor(crop::isFinishing);
        return crop;
    }

    @Test
    public void cropsAboutTheCentreToTheHeadersProportions() throws Exception {
        File target = new File(Backend.context().getFilesDir(), "cropped");
        // An 800 by 300 source, far wider in proportion than the header.
        Activity crop = crop(picture("wide.jpg", 800, 300), target);

        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        assertEquals(Uri.fromFile(target), shadowOf(crop).getResultIntent().getParcelableExtra("croped-img-path"));
        Bitmap cropped = BitmapFactory.decodeFile(target.getPath());
        assertNotNull(cropped);
        // The header proportion is screen width over header height in pixels, read from the same
        // resources CropImage runs with.
        float header = (float) crop.getResources().getDisplayMetrics().widthPixels
                / crop.getResources().getDimensionPixelSize(R.dimen.main_header_profile_height);
        // The full source height of 300 is kept, so only the width is cut. If the proportion were
        // 2.0, for instance, the width would be 600.
        assertEquals(300, cropped.getHeight());
        // A tolerance of 0.01 allows for the width being rounded to whole pixels.
        assertEquals(header, (float) cropped.getWidth() / cropped.getHeight(), 0.01f);
    }

    @Test
    public void aPictureThatCannotBeReadGivesNoUri() throws Exception {
        File broken = new File(Backend.context().getFilesDir(), "broken.jpg");
        // A zero-byte file, which BitmapFactory cannot decode.
        new FileOutputStream(broken).close();
        File target = new File(Backend.context().getFilesDir(), "cropped");
        Activity crop = crop(broken, target);
        // A result Intent is still returned, but without a cropped Uri.
        assertNull(shadowOf(crop).getResultIntent().getParcelableExtra("croped-img-path"));
        // The target may exist only if it is empty.
        assertFalse(target.exists() && target.length() > 0);
    }
}
