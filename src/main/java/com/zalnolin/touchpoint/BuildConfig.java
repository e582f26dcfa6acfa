package com.zalnolin.touchpoint;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.zalnolin.touchpoint";
  public static final String BUILD_TYPE = "release";
  public static final String GIT_COMMIT = "46de0ef";
}
