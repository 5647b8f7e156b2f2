/*
 * Covers DeleteUserActivity when its confirmation dialog is accepted but the server turns the
 * deletion down. confirmDeletion builds the activity, presses the dialog's positive button and
 * waits until the activity is finishing. The test then reads the activity's result code and the
 * latest toast. The Backend rule runs around each test.
 */
package com.melraro.android.babyonline;

import static com.melraro.android.testing.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.melraro.android.testing.Backend;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Account deletion that the server refuses; HomeScreenTest deletes one from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    @Rule
    public Backend backend = new Backend();

    /**
     * Returns only once the activity is finishing, so the result code and toast read afterwards
     * come from the finished deletion attempt.
     */
    private static Activity confirmDeletion() {
        Activity activity = Robolectric.buildActivity(DeleteUserActivity.class).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(activity::isFinishing);
        return activity;
    }

    @Test
    public void aDeletionTheServerRefusesIsReported() throws Exception {
        // The user info holds index 999, and the toast expected below carries the 404 status the
        // server answers with for it.
        AppGlobals.userInfo = new JSONObject().put("index", 999);
        Activity activity = confirmDeletion();
        // A refused deletion must not report RESULT_OK; the toast text carries the HTTP status in
        // parentheses.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals("注销账号未成功(404)", ShadowToast.getTextOfLatestToast());
    }
}
