/*
 * Exercises static helpers of TheAppLike and AppGlobals that read the signed-in user's JSON from
 * default shared preferences. loggedInAs writes that JSON with only a role field, which drives the
 * role checks and the SQL selection built for topics. The other tests cover choosing the current
 * baby among local baby rows, saving and restoring a login, and effects that play once a day.
 */
package com.melraro.android.babyonline;

import static com.melraro.android.testing.Backend.row;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.melraro.android.testing.Backend;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TheAppLikeTest {

    /**
     * Stores a JSON object holding only a role under the user-info key. commit makes it readable
     * at once, and the context is returned so a test can keep using it.
     */
    private static Context loggedInAs(String role) {
        Context context = Backend.context();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("extra_user_info", "{\"role\":\"" + role + "\"}").commit();
        return context;
    }

    @Test
    public void rolesAndTopicSelectionFollowTheAccount() {
        Context context = loggedInAs("parent");
        assertTrue(TheAppLike.isParent(context));
        assertFalse(TheAppLike.isTeacher(context));
        // Parents and teachers filter by school and class. The arguments follow the same order, so
        // (1, 11) become {"1", "11"}.
        assertEquals("school_index=? AND class_index=?", TheAppLike.getTopicSelection(context));
        assertArrayEquals(new String[]{"1", "11"}, TheAppLike.getTopicSelectionArgs(context, 1, 11));

        loggedInAs("teacher");
        assertTrue(TheAppLike.isTeacher(context));
        assertEquals("school_index=? AND class_index=?", TheAppLike.getTopicSelection(context));

        loggedInAs("master");
        assertTrue(TheAppLike.isMaster(context));
        assertFalse(TheAppLike.isParent(context));
        // A master is filtered by school only, so the class placeholder and its argument are
        // dropped.
        assertEquals("school_index=?", TheAppLike.getTopicSelection(context));
        assertArrayEquals(new String[]{"1"}, TheAppLike.getTopicSelectionArgs(context, 1, 11));

        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("extra_user_info").commit();
        // Without user info there is no filter: the selection is null and the argument array is
        // empty rather than null.
        assertNull(TheAppLike.getTopicSelection(context));
        assertEquals(0, TheAppLike.getTopicSelectionArgs(context, 1, 11).length);
    }

    @Test
    public void theCurrentBabyIsTheChosenOneElseTheFirst() throws Exception {
        Context context = loggedInAs("parent");
        // Only baby 201 has a customization JSON, so 202's customization comes back null below.
        row("baby", "my_index", 201, "name", "小明", "customization", "{\"main_functions\":[]}");
        row("baby", "my_index", 202, "name", "小红");
        // With no chosen index stored, the first baby row, 201, is current.
        assertEquals(201, TheAppLike.getCurrentBabyIndex(context));
        Cursor baby = TheAppLike.queryCurrentBaby(context);
        assertEquals("小明", baby.getString(baby.getColumnIndex("name")));
        baby.close();
        assertEquals(0, TheAppLike.getBabyCustomization(context, 201).getJSONArray("main_functions").length());
        assertNull(TheAppLike.getBabyCustomization(context, 202));

        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("key-current-baby-idx", 202).commit();
        baby = TheAppLike.queryCurrentBaby(context);
        assertEquals("小红", baby.getString(baby.getColumnIndex("name")));
        baby.close();

        // An index with no matching row gives an empty cursor instead of falling back to the first
        // baby.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("key-current-baby-idx", 999).commit();
        baby = TheAppLike.queryCurrentBaby(context);
        assertFalse(baby.moveToFirst());
        baby.close();
    }

    @Test
    public void theSavedLoginComesBackUntilItIsCleared() throws Exception {
        Context context = Backend.context();
        String[] out = new String[2];
        // Before any save, restoreLogin returns false.
        assertFalse(AppGlobals.restoreLogin(context, out));

        AppGlobals.saveLogin(context, new String[]{"13800000001", "123456"});
        loggedInAs("parent");
        // Clearing the cached userInfo shows that restoreLogin reloads it from the preference
        // written by loggedInAs.
        AppGlobals.userInfo = null;
        assertTrue(AppGlobals.restoreLogin(context, out));
        assertArrayEquals(new String[]{"13800000001", "123456"}, out);
        assertEquals("parent", AppGlobals.userInfo.getString("role"));
        // Once a parent login is restored, ask-for-leave is enabled.
        assertTrue(TheAppLike.isAskForLeaveEnabled());

        // Saving null clears the login. The isParent check shows the stored user info is cleared
        // along with it.
        AppGlobals.saveLogin(context, null);
        assertFalse(AppGlobals.restoreLogin(context, new String[2]));
        assertFalse(TheAppLike.isParent(context));
    }

    @Test
    public void effectsPlayOnceADay() {
        Context context = Backend.context();
        // The cake effect returns true on the first call and false on the second call the same
        // day. The prize effect is tracked separately, so it still returns true.
        assertTrue(TheAppLike.shouldPlayCakeEffect(context));
        assertFalse(TheAppLike.shouldPlayCakeEffect(context));
        assertTrue(TheAppLike.shouldPlayPrizeEffect(context));
    }
}
