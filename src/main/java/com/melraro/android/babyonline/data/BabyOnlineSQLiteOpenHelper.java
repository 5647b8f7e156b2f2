/*
 * Owns a single SQLite database, created from a fixed list of tables, and turns JSON rows from the
 * server into stored rows. A JSON object is first flattened into ContentValues, then fitted to its
 * table by renaming "index" to "my_index" and dropping keys that are not columns. It is then
 * written by updating the row with that my_index or, failing that, inserting a new one. Tables are
 * named directly or through a data class's public static TABLE_NAME field. open must run before
 * getDB, and each open replaces the helper and clears the column cache.
 */
package com.melraro.android.babyonline.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's database. Rows from the server keep the server's "index" as "my_index".
 */
public class BabyOnlineSQLiteOpenHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "babyonline.db";
    private static final int DB_VERSION = 1;
    /**
     * Prefix of every table: SQLite assigns _id, and each definition below continues straight
     * after it with its own columns.
     */
    private static final String ID = "_id INTEGER PRIMARY KEY AUTOINCREMENT, ";

    private static final String[] TABLES = {
            "attendence (" + ID + "my_index INTEGER UNIQUE, baby_index INTEGER, direct INTEGER, punchedtime TEXT, attendance_user_index INTEGER, description TEXT)",
            "person (" + ID + "my_index INTEGER UNIQUE, name TEXT, relation TEXT, photourl TEXT)",
            "BabyUserRelation (" + ID + "b_index INTEGER, u_index INTEGER, UNIQUE (b_index, u_index))",
            "baby (" + ID + "my_index INTEGER UNIQUE, name TEXT, photourl TEXT, school_index INTEGER, class_index INTEGER, birthdate TEXT, sex TEXT, hobby TEXT, customization TEXT)",
            "school (" + ID + "my_index INTEGER UNIQUE, name TEXT)",
            "class (" + ID + "my_index INTEGER UNIQUE, name TEXT)",
            "prize (" + ID + "my_index INTEGER UNIQUE, baby_index INTEGER, prizetime TEXT, prizename TEXT)",
            "school_message (" + ID + "my_index INTEGER UNIQUE, type INTEGER, target INTEGER, content TEXT, sendtime TEXT)",
            "notify (" + ID + "my_index INTEGER UNIQUE, title TEXT, content TEXT, sendtime TEXT, read_state INTEGER DEFAULT 0)",
            "topic (" + ID + "my_index INTEGER UNIQUE, school_index INTEGER, class_index INTEGER, sender_user_index INTEGER, sender_user_name TEXT, sendtime TEXT, theme TEXT, photourl TEXT DEFAULT '[]', read_state INTEGER DEFAULT 0)",
            "publish (" + ID + "my_index INTEGER UNIQUE, type INTEGER, title TEXT, content TEXT, medias TEXT, read INTEGER DEFAULT 0)",
            "im_msg (" + ID + "my_index INTEGER UNIQUE, content TEXT, sendtime TEXT, read_state INTEGER DEFAULT 0)",
            "knowledge (" + ID + "my_index INTEGER UNIQUE, title TEXT, content TEXT, read_state INTEGER DEFAULT 0)",
            "cookbook (" + ID + "my_index INTEGER UNIQUE, content TEXT, read_state INTEGER DEFAULT 0)",
            "uploadedFile (" + ID + "path TEXT, url TEXT, size INTEGER, uploaded_size INTEGER)",
    };

    private static BabyOnlineSQLiteOpenHelper sHelper;
    private static final Map<String, Set<String>> sColumns = new HashMap<>();

    private BabyOnlineSQLiteOpenHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Opens the database of this context; getDB serves it from then on.
     */
    public static synchronized void open(Context context) {
        // A second open closes the earlier helper and forgets the cached columns, since they
        // belonged to that database.
        if (sHelper != null) {
            sHelper.close();
        }
        sColumns.clear();
        sHelper = new BabyOnlineSQLiteOpenHelper(context.getApplicationContext());
    }

    public static SQLiteDatabase getDB() {
        // The first call creates the file and runs onCreate when the database does not exist yet.
        return sHelper.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String table : TABLES) {
            // Each entry is a table name followed by its column list, so prefixing CREATE TABLE
            // gives a complete statement.
            db.execSQL("CREATE TABLE " + table);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Puts every key of the object into the values; nested objects and arrays as their JSON text.
     */
    public static void json2contentValue(JSONObject json, ContentValues cv) throws JSONException {
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.get(key);
            // NULL is checked first, because it is a sentinel object and not Java null.
            if (value == JSONObject.NULL) {
                cv.putNull(key);
            } else if (value instanceof Integer) {
                cv.put(key, (Integer) value);
            } else if (value instanceof Long) {
                cv.put(key, (Long) value);
            } else if (value instanceof Number) {
                // Remaining numbers, such as 1.5, are stored as double.
                cv.put(key, ((Number) value).doubleValue());
            } else if (value instanceof Boolean) {
                cv.put(key, (Boolean) value);
            } else {
                // Anything else, strings included, goes in through toString.
                cv.put(key, value.toString());
            }
        }
    }

    /**
     * Fits the values to the table of the data class: the server's "index" becomes "my_index",
     * and keys that are no column of that table are dropped.
     */
    public static void fixCols(ContentValues cv, Class<?> dataClass) {
        fit(cv, tableOf(dataClass));
    }

    private static void fit(ContentValues cv, String table) {
        if (cv.containsKey("index")) {
            // An explicit my_index wins, and "index" is removed either way.
            if (!cv.containsKey("my_index")) {
                cv.put("my_index", cv.getAsLong("index"));
            }
            cv.remove("index");
        }
        Set<String> columns = columns(table);
        // Loops over a copy so keys can be removed from the values during the loop. Example:
        // {index: 7, name: "A", extra: 1} for school becomes {my_index: 7, name: "A"}.
        for (String key : new HashSet<>(cv.keySet())) {
            if (!columns.contains(key)) {
                cv.remove(key);
            }
        }
    }

    /**
     * Writes each object of the array into the table of the data class; a row of the same index
     * is updated where it stands. Returns the number of rows written.
     */
    public static int insert(Context context, Class<?> dataClass, JSONArray array) throws JSONException {
        String table = tableOf(dataClass);
        SQLiteDatabase db = getDB();
        int count = 0;
        // One transaction covers the whole array. A bad element throws before
        // setTransactionSuccessful, so none of the rows are kept.
        db.beginTransaction();
        try {
            ContentValues cv = new ContentValues();
            for (int i = 0; i < array.length(); i++) {
                // The values object is reused, so it is cleared before each element.
                cv.clear();
                json2contentValue(array.getJSONObject(i), cv);
                fixCols(cv, dataClass);
                if (write(db, table, cv)) {
                    count++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    /**
     * Writes one server row into the table, as insert does. False when it was not written.
     */
    public static boolean insertRow(String table, JSONObject json) {
        ContentValues cv = new ContentValues();
        try {
            json2contentValue(json, cv);
        } catch (JSONException e) {
            return false;
        }
        fit(cv, table);
        return write(getDB(), table, cv);
    }

    /** Updates the row of the same my_index, so it keeps its place, or else adds one. */
    private static boolean write(SQLiteDatabase db, String table, ContentValues cv) {
        // An update keeps the row's _id. Rows without my_index are always inserted as new.
        if (cv.containsKey("my_index")
                && db.update(table, cv, "my_index=?", new String[]{cv.getAsString("my_index")}) > 0) {
            return true;
        }
        // insert returns -1 when the row is refused, for example by a UNIQUE constraint, and that
        // counts as not written.
        return db.insert(table, null, cv) != -1;
    }

    private static String tableOf(Class<?> dataClass) {
        try {
            // Reads the class's public static TABLE_NAME; Attendence gives "attendence".
            return (String) dataClass.getField("TABLE_NAME").get(null);
        } catch (ReflectiveOperationException e) {
            // A class without such a field is a caller error and is reported as an unchecked
            // exception.
            throw new IllegalArgumentException(dataClass + " names no table", e);
        }
    }

    /**
     * Synchronized so two threads do not both fill the cache for the same table at once.
     */
    private static synchronized Set<String> columns(String table) {
        Set<String> columns = sColumns.get(table);
        if (columns == null) {
            columns = new HashSet<>();
            Cursor c = getDB().rawQuery("PRAGMA table_info(" + table + ")", null);
            while (c.moveToNext()) {
                columns.add(c.getString(c.getColumnIndex("name")));
            }
            c.close();
            sColumns.put(table, columns);
        }
        return columns;
    }
}
