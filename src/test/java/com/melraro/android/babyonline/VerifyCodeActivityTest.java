/*
 * Walks VerifyCodeActivity through requesting an SMS code for a phone typed into its first step;
 * the Backend server knows which phones are registered. A ViewAnimator holds the steps. Child 1 is
 * the code-entry step, whose hint numbers each request and whose description line counts down. The
 * tests cover the countdown and the wrong-code error, asking again after going back, the dialog
 * for an unknown phone, and the toast for a stopped server.
 */
package com.melraro.android.babyonline;

import static com.melraro.android.testing.Backend.tap;
import static com.melraro.android.testing.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.melraro.android.lnas.babyonline.R;
import com.melraro.android.testing.Backend;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VerifyCodeActivityTest {

    @Rule
    public Backend backend = new Backend();

    /**
     * Builds a fresh activity, fills the phone field and taps the next-step button. The request
     * runs in the background, so callers wait for its effect.
     */
    private VerifyCodeActivity requestFor(String phone) {
        VerifyCodeActivity activity = Robolectric.buildActivity(VerifyCodeActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.verify_code_0_phone)).setText(phone);
        tap(activity, "下一步");
        return activity;
    }

    @Test
    public void requestsACodeAndCountsDownUntilItIsEntered() throws Exception {
        backend.server.addPhone("13800000001");
        backend.server.addPhone("13800000009");
        VerifyCodeActivity activity = requestFor("13800000001");
        final ViewAnimator steps = activity.findViewById(R.id.animator_root);
        // Switching to child 1 shows the server accepted the phone.
        waitFor(() -> steps.getDisplayedChild() == 1);
        EditText code = activity.findViewById(R.id.verification_code_code);
        // The hint numbers this as the first code requested in the session.
        assertEquals("请输入第1号验证码", code.getHint().toString());
        final TextView countdown = activity.findViewById(R.id.verify_code_fetch_time_desc);
        // The countdown text is updated by a timer, so waitFor lets it tick to the expected
        // seconds-left message.
        waitFor(() -> countdown.getText().toString().equals("验证码短信大约59秒内送达"));

        // Confirming with an empty code sets an error on the field instead of submitting.
        tap(activity, "确定");
        assertEquals("请输入正确的验证码", String.valueOf(code.getError()));

        code.setText("4321");
        tap(activity, "确定");
        // After a code is entered, the countdown line changes to a prompt to type the code above.
        waitFor(() -> countdown.getText().toString().equals("请在上方输入验证码"));
    }

    @Test
    public void afterGoingBackDuringTheCountdownANewCodeCanBeAskedFor() {
        backend.server.addPhone("13800000001");
        VerifyCodeActivity activity = requestFor("13800000001");
        final ViewAnimator steps = activity.findViewById(R.id.animator_root);
        waitFor(() -> steps.getDisplayedChild() == 1);
        // Going back mid-countdown returns to the phone step. The already-requested link then
        // jumps straight to step 1 without a new request.
        activity.onBackPressed();
        activity.findViewById(R.id.verify_code_requested).performClick();
        assertEquals(1, steps.getDisplayedChild());

        // Tapping the countdown line asks again. The hint's number rising to 2 shows a second
        // request was made.
        activity.findViewById(R.id.verify_code_fetch_time_desc).performClick();
        final EditText code = activity.findViewById(R.id.verification_code_code);
        waitFor(() -> code.getHint().toString().equals("请输入第2号验证码"));
    }

    @Test
    public void anUnknownPhoneIsToldToRegisterFirst() {
        requestFor("13900000000");
        // Skips the progress dialog and waits for the next dialog, which carries the server's
        // answer.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        assertTrue(message.getText().toString().startsWith("您的手机号码未在幼儿园登记"));
    }

    @Test
    public void anUnreachableServerIsAnError() {
        // Stopping the server makes the code request fail to connect.
        backend.server.stop();
        VerifyCodeActivity activity = requestFor("13800000001");
        waitFor(() -> "获取验证码失败，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
        // On failure the animator stays on step 0.
        assertEquals(0, ((ViewAnimator) activity.findViewById(R.id.animator_root)).getDisplayedChild());
        assertNotNull(activity);
    }
}
