package com.example.users.loggingmonitor;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.users.loggingmonitor";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "flavor";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
}
