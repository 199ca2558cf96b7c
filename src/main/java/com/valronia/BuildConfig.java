package com.valronia;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.king001.vpn";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 12505;
  public static final String VERSION_NAME = "1.25.5";
}
