package com.gallatra.gentlewakeup;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "huawaeiFree";
  public static final int VERSION_CODE = 197;
  public static final String VERSION_NAME = "2.4.0.13";
  public static final String STORE = "Huawei App Store";
  public static final String DOWNLOAD_LINK = "https://play.google.com/store/apps/details?id=com.gallatra.gentlewakeuppro";
  public static final String RATE_LINK = "appmarket://details?id=com.gallatra.gentlewakeup.huawei";
  public static final String PRO_LINK = "market://details?id=com.gallatra.gentlewakeuppro";
  public static final String MORE_APPS_LINK = "market://search?q=pub:Example Developer";
  public static final boolean PRO_VERSION = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.gallatra.gentlewakeup.huawei";
}
