package com.soltatro.android;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.soltatro.tv";
  public static final String KAA_SOURCE_URL = "https://vendor.example/downloads/source/Android-TV-1.0.2-source.zip";
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.0.2";
  public static final int VERSION_CODE = 6;
  public static final boolean KAA_TV_APP = true;
  public static final boolean KAA_XHTTP = true;
  public static final boolean KAA_AWG = true;
  public static final boolean KAA_PRODUCTION = true;
}
