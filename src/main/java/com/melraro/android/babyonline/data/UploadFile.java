package com.melraro.android.babyonline.data;

/**
 * A file sent to the server, and the URL it got there: the table "uploadedFile".
 */
public class UploadFile {
    public static final String TABLE_NAME = "uploadedFile";
    public static final String PATH = "path";
    public static final String URL = "url";
    public static final String SIZE = "size";
    public static final String UPLOADED_SIZE = "uploaded_size";
}
