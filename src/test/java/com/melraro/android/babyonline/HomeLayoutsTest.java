package com.melraro.android.babyonline;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melraro.android.lnas.babyonline.R;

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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The home screen cannot run here (its signature check sends every start back to login), so its
 * layouts are checked as MainActivity uses them.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeLayoutsTest {

    private static final String[] LAYOUTS = {"activity_main", "home_grid_layout_custom", "home_grid_layout_teacher",
            "home_grid_layout_master", "home_grid_layout_ref", "main_pager_item", "main_pager_appinfo",
            "main_toolbar_options_tip"};

    private static void has(View root, int... ids) {
        for (int id : ids) {
            assertNotNull(root.getResources().getResourceEntryName(id), root.findViewById(id));
        }
    }

    /** A grid cell: its badge first, then the part that pulses. */
    private static void isCell(View cell) {
        assertTrue(((ViewGroup) cell).getChildCount() >= 2);
    }

    @Test
    public void everyLayoutInflatesWithTheViewsMainActivityLooksUp() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        LayoutInflater inflater = activity.getLayoutInflater();

        View main = inflater.inflate(R.layout.activity_main, null);
        has(main, R.id.toolbar, R.id.menu1, R.id.fab3, R.id.home_header_ref, R.id.home_grid_container, R.id.home_pager,
                R.id.home_pager_inicator, R.id.profile_canvas, android.R.id.icon, android.R.id.text1, android.R.id.text2,
                R.id.home_baby_attence, R.id.home_header_flower, R.id.home_header_cake, R.id.main_toolbar_options,
                R.id.main_toolbar_attendance, R.id.main_toolbar_settings, R.id.main_toolbar_debug_camera);
        // The class line is looked up on the whole screen: the header's must come first.
        assertTrue(isWithin(main.findViewById(android.R.id.text2), main.findViewById(R.id.home_header_ref)));

        View custom = inflater.inflate(R.layout.home_grid_layout_custom, null);
        int[] cells = {R.id.grid_item_0, R.id.grid_item_1, R.id.grid_item_2, R.id.grid_item_3, R.id.grid_item_4,
                R.id.grid_item_5, R.id.grid_item_6, R.id.grid_item_7, R.id.grid_item_8};
        has(custom, R.id.custom_grid_layout_layer3);
        for (int cell : cells) {
            has(custom.findViewById(cell), android.R.id.text1, android.R.id.icon1);
            isCell(custom.findViewById(cell));
        }
        has(inflater.inflate(R.layout.home_grid_layout_teacher, null), R.id.home_grid_item_babies);
        has(inflater.inflate(R.layout.home_grid_layout_master, null), R.id.home_grid_item_class);
        View parent = inflater.inflate(R.layout.home_grid_layout_ref, null);
        has(parent, R.id.home_grid_item_babysafe, R.id.home_grid_item_message, R.id.home_grid_item_news,
                R.id.home_grid_item_topic, R.id.home_grid_item_preview, R.id.home_grid_item_lecture_room,
                R.id.home_grid_item_cookbook, R.id.home_grid_item_contact_teacher, R.id.home_grid_item_evaluation);
        isCell(parent.findViewById(R.id.home_grid_item_message));

        has(inflater.inflate(R.layout.main_pager_item, null), android.R.id.icon1, android.R.id.text1,
                android.R.id.text2, android.R.id.content, android.R.id.icon);
        has(inflater.inflate(R.layout.main_pager_appinfo, null), R.id.main_pager_item_appinfo_img,
                R.id.main_pager_item_appinfo_unred, android.R.id.text1);
        has(inflater.inflate(R.layout.main_toolbar_options_tip, null), R.id.ask_for_leave);
    }

    private static boolean isWithin(View v, View ancestor) {
        for (Object p = v.getParent(); p instanceof View; p = ((View) p).getParent()) {
            if (p == ancestor) return true;
        }
        return false;
    }

    @Test
    public void eachClickHandlerOfMainActivityIsWiredAndEachWiredOneExists() throws Exception {
        Set<String> wired = new HashSet<>();
        Pattern onClick = Pattern.compile("android:onClick=\"(\\w+)\"");
        for (String layout : LAYOUTS) {
            Matcher m = onClick.matcher(new String(Files.readAllBytes(new File("src/main/res/layout/" + layout + ".xml").toPath()), "UTF-8"));
            while (m.find()) {
                wired.add(m.group(1));
                Method handler = MainActivity.class.getMethod(m.group(1), View.class);
                assertTrue(Modifier.isPublic(handler.getModifiers()));
            }
        }
        for (Method method : MainActivity.class.getDeclaredMethods()) {
            boolean handler = Modifier.isPublic(method.getModifiers()) && method.getName().startsWith("on")
                    && method.getParameterTypes().length == 1 && method.getParameterTypes()[0] == View.class;
            assertTrue(method.getName() + " is wired", !handler || wired.contains(method.getName()));
        }
    }
}
