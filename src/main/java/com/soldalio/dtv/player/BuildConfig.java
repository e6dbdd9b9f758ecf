package com.soldalio.dtv.player;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.soldalio.sbtvd.sianoplayer";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "siano2270SBTVDTimebomb";
  public static final int VERSION_CODE = 200;
  public static final String VERSION_NAME = "2.0.200";
  public static final String FLAVOR_buildPlan = "siano2270SBTVD";
  public static final String FLAVOR_limitation = "timebomb";
}
