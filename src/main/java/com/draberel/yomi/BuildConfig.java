package com.draberel.yomi;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.draberel.yomi";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "env_default";
  public static final int VERSION_CODE = 250430;
  public static final String VERSION_NAME = "1.1.3";
}
