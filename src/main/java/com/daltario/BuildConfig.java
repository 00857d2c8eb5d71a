package com.daltario;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.heartland.guest";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "Heartland";
  public static final int VERSION_CODE = 451;
  public static final String VERSION_NAME = "8.61";
  public static final String ENV_CONFIG = "RELEASE";
}
