package com.zalnolin.fmslib;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.zalnolin.fmslib";
  public static final String BUILD_TYPE = "release";
  public static final String GIT_COMMIT = "76e43e3b";
  public static final String BUILD_DATE = "2021-11-19 18:06:44 -0500";
}
