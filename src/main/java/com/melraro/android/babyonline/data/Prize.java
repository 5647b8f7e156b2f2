package com.melraro.android.babyonline.data;

/**
 * A baby's prize (flower): the table "prize".
 */
public class Prize {
    public static final String TABLE_NAME = "prize";
}
