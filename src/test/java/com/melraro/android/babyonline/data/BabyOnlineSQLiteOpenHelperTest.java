/*
 * Tests how BabyOnlineSQLiteOpenHelper turns server JSON into database rows. json2contentValue
 * copies every field into ContentValues, and fixCols then keeps only the columns of the target
 * table class. insert writes a JSON array, replacing any row that has the same server index.
 */
package com.melraro.android.babyonline.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentValues;
import android.database.Cursor;

import com.melraro.android.testing.Backend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BabyOnlineSQLiteOpenHelperTest {

    @Test
    public void fitsServerRowsToTheTable() throws Exception {
        ContentValues cv = new ContentValues();
        BabyOnlineSQLiteOpenHelper.json2contentValue(new JSONObject(
                "{\"index\":5,\"direct\":1,\"punchedtime\":\"2026-12-01 08:00:00\",\"extra\":{\"a\":1},\"unknown\":true}"), cv);
        // A nested object is stored as its JSON text.
        assertEquals("{\"a\":1}", cv.getAsString("extra"));
        // fixCols moves the server's "index" into the INDEX column as a Long and drops keys that
        // have no column.
        BabyOnlineSQLiteOpenHelper.fixCols(cv, Attendence.class);
        assertEquals(5L, (long) cv.getAsLong(Attendence.INDEX));
        assertEquals(1, (int) cv.getAsInteger("direct"));
        assertFalse(cv.containsKey("index"));
        assertFalse(cv.containsKey("extra"));
        assertFalse(cv.containsKey("unknown"));
        // Three of the five keys remain: INDEX, direct and punchedtime.
        assertEquals(3, cv.size());
    }

    @Test
    public void insertCountsRowsAndUpdatesOnesOfTheSameIndexInPlace() throws Exception {
        JSONArray prizes = new JSONArray("[{\"index\":1,\"baby_index\":7,\"prizename\":\"讲礼貌\",\"teacher\":\"x\"},"
                + "{\"index\":2,\"baby_index\":7,\"prizename\":\"爱劳动\"}]");
        // The extra "teacher" key does not stop the insert; both rows are counted.
        assertEquals(2, BabyOnlineSQLiteOpenHelper.insert(Backend.context(), Prize.class, prizes));
        // This insert reuses index 1, so it counts one row and updates it instead of adding a
        // third.
        assertEquals(1, BabyOnlineSQLiteOpenHelper.insert(Backend.context(), Prize.class,
                new JSONArray("[{\"index\":1,\"baby_index\":7,\"prizename\":\"爱学习\"}]")));
        // Ordering by _id shows the updated row kept its original place.
        Cursor c = BabyOnlineSQLiteOpenHelper.getDB().rawQuery("SELECT my_index, prizename FROM prize ORDER BY _id", null);
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals(1, c.getInt(0));
        assertEquals("爱学习", c.getString(1));
        c.close();
    }
}
