package com.dorbetia.saubaloot;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.dorbetia.saubaloot";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1121;
  public static final String VERSION_NAME = "1.1121.0";
}
