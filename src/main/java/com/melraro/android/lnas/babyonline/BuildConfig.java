package com.melraro.android.lnas.babyonline;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.melraro.android.lnas.babyonline";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "melraro";
  public static final int VERSION_CODE = 81;
  public static final String VERSION_NAME = "2.0.16.0327";
}
