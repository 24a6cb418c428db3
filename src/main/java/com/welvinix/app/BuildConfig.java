package com.welvinix.app;

/** BuildConfig. DO NOT EDIT. */
@SuppressWarnings("all")
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.welvinix.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 26091801;
  public static final String VERSION_NAME = "1.1.0";
}
