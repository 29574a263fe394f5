package com.jaldevio.HERMESStudyAppEX60184915HHSYN.hh;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.jaldevio.HERMESStudyAppEX60184915HHSYN.hh";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 212010060;
  public static final String VERSION_NAME = "2.12.1.60";
}
