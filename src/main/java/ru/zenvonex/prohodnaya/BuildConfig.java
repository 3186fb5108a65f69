package ru.zenvonex.prohodnaya;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "ru.zenvonex.kraska";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "kraska";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.1";
  public static final String SERVER = "https://server.example";
  public static final boolean ATTENDANCE = false;
}
