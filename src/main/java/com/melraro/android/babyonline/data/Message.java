package com.melraro.android.babyonline.data;

/**
 * A message a master sent to a school: the table "school_message".
 */
public class Message {
    public static final String TABLE_NAME = "school_message";
}
