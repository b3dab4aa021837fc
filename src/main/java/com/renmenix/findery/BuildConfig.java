package com.renmenix.findery;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.renmenix.findery";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "productionServer";
  public static final int VERSION_CODE = 39;
  public static final String VERSION_NAME = "3.1 (build 13)";
  public static final int BUILD_NUMBER = -1;
  public static final String GIT_BRANCH = "master";
  public static final String GIT_SHA = "7e45fb6";
  public static final boolean DIRTY = Boolean.parseBoolean("false");
}
