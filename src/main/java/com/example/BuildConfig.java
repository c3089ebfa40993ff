package com.example;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.hayyashoot.tv";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "1.2";
  public static final String API_SPORTS_KEY = "YOUR_API_SPORTS_KEY";
  public static final String GEMINI_API_KEY = "YOUR_GEMINI_API_KEY";
}
