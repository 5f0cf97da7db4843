package io.zalvolix.smartplan;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final boolean STAGING = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "io.zalvolix.smartplan";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 10648;
  public static final String VERSION_NAME = "1.30.1";
}
