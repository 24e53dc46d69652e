package edu.mx.nemaxapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "edu.mx.nemaxapp.sanroberto";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "sanroberto";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  // Fields from default config.
  public static final String DOMAIN = "multiple";
}
