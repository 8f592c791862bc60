package com.dortator.goodposts;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dortator.goodposts";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.46.0";
  public static final int VERSION_CODE = 24600;
}
