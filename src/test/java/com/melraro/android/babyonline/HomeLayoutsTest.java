/*
 * Cross-checks the android:onClick attributes in the listed layout files against MainActivity's
 * methods, in both directions. Each handler a layout names must be a public method of MainActivity
 * taking one View. Each public method declared in MainActivity whose name starts with "on" and
 * which takes a single View must be named by at least one listed layout.
 */
package com.melraro.android.babyonline;

import static org.junit.Assert.assertTrue;

import android.view.View;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The handlers that the home screen's layouts name, checked against MainActivity; HomeScreenTest
 * runs the screen itself.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeLayoutsTest {

    /**
     * Layout names under src/main/res/layout, without the .xml suffix. A layout that wires
     * MainActivity handlers but is left out here makes those handlers look unwired to the second
     * check.
     */
    private static final String[] LAYOUTS = {"activity_main", "home_grid_layout_custom", "home_grid_layout_teacher",
            "home_grid_layout_master", "home_grid_layout_ref", "main_pager_item", "main_pager_appinfo",
            "main_toolbar_options_tip"};

    @Test
    public void eachClickHandlerOfMainActivityIsWiredAndEachWiredOneExists() throws Exception {
        Set<String> wired = new HashSet<>();
        Pattern onClick = Pattern.compile("android:onClick=\"(\\w+)\"");
        for (String layout : LAYOUTS) {
            // The path is relative to the working directory, so the test must run from the module
            // directory. The pattern only catches handler names made of word characters between
            // double quotes.
            Matcher m = onClick.matcher(new String(Files.readAllBytes(new File("src/main/res/layout/" + layout + ".xml").toPath()), "UTF-8"));
            while (m.find()) {
                wired.add(m.group(1));
                // getMethod throws NoSuchMethodException when no public method of that name takes
                // a View, which fails the test; it also finds public methods MainActivity
                // inherits.
                Method handler = MainActivity.class.getMethod(m.group(1), View.class);
                assertTrue(Modifier.isPublic(handler.getModifiers()));
            }
        }
        // getDeclaredMethods lists only MainActivity's own methods, so inherited "on" methods
        // taking a View are not required to be wired.
        for (Method method : MainActivity.class.getDeclaredMethods()) {
            boolean handler = Modifier.isPublic(method.getModifiers()) && method.getName().startsWith("on")
                    && method.getParameterTypes().length == 1 && method.getParameterTypes()[0] == View.class;
            assertTrue(method.getName() + " is wired", !handler || wired.contains(method.getName()));
        }
    }
}
