package com.garbelio.ipwebcamftp;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.garbelio.ipwebcamftp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ftp";
  public static final int VERSION_CODE = 46;
  public static final String VERSION_NAME = "46.0";
}
