package com.melraro.android.babyonline.data;

/**
 * A punch of a baby's attendance: the table "attendence".
 */
public class Attendence {
    public static final String TABLE_NAME = "attendence";
    public static final String INDEX = "my_index";
}
