/*
 * Walks the app from its launcher entry, saving a numbered PNG of each screen reached.
 * MainActivity is expected to start LoginActivity, and the login form is filled and submitted. The
 * MainActivity started next is followed to a second login screen. follow builds each next activity
 * from the intent the previous one started, so every step relies on the one before having started
 * something.
 */
package com.melraro.android;

import static com.melraro.android.testing.Backend.tap;
import static com.melraro.android.testing.Backend.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import com.melraro.android.babyonline.LoginActivity;
import com.melraro.android.babyonline.MainActivity;
import com.melraro.android.lnas.babyonline.R;
import com.melraro.android.testing.Backend;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program as a person starts it: the stand-in backend, then the app from its launcher
 * Activity, logging in as the stand-in's parent. Each screen reached is saved as a picture in
 * target/screens. Run with the README's start command; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Tour {

    @Rule
    public Backend backend = new Backend();

    /**
     * Screenshot counter; it is incremented before use, so the first file is numbered 01.
     */
    private int mShots;

    private void shoot(Activity activity, String name) throws IOException {
        View screen = activity.getWindow().getDecorView();
        // Draws the decor view at its laid-out size; under the class's NATIVE graphics mode the
        // canvas receives real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // Names such as 01-login.png, so the files sort in the order the screens were taken; the
        // directory is created when missing.
        File file = new File("target/screens", String.format("%02d-%s.png", ++mShots, name));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file);
    }

    private static <T extends Activity> T follow(Activity from, Class<T> to) {
        // The intent the given activity started, read from its Robolectric shadow; if none was
        // started it is null and the next line throws.
        Intent next = shadowOf(from).getNextStartedActivity();
        System.out.println(from.getClass().getSimpleName() + " -> " + next.getComponent().getShortClassName());
        return Robolectric.buildActivity(to, next).setup().get();
    }

    @Test
    public void run() throws IOException {
        // ACTION_MAIN, as when the app is launched.
        Activity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        LoginActivity login = follow(main, LoginActivity.class);
        shoot(login, "login");

        ((EditText) login.findViewById(R.id.login_phone)).setText("13800000001");
        ((EditText) login.findViewById(R.id.login_password)).setText("123456");
        shoot(login, "login-typed");
        tap(login, "登录");
        // Login completes asynchronously, so the screen must finish before its next intent is
        // read.
        waitFor(login::isFinishing);

        main = follow(login, MainActivity.class);
        // Whether the home screen finishes right away is printed, not asserted.
        System.out.println("home screen finishing (signature check): " + main.isFinishing());
        // The login screen that the home screen starts again is followed and captured.
        shoot(follow(main, LoginActivity.class), "login-again");
    }
}
