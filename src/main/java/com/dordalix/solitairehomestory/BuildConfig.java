package com.dordalix.solitairehomestory;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dordalix.solitaire.tripeaks.home.story";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 5900;
  public static final String VERSION_NAME = "1.138.0";
  public static final String ADJUST_API_TOKEN = "YOUR_ADJUST_API_TOKEN";
}
