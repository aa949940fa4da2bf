package com.almemex.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.almemex.app";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.0.3";
  public static final int VERSION_CODE = 19;
  public static final String DEFAULT_API_BASE_URL = "https://api.vpn-provider.example";
  public static final String BOOTSTRAP_PUBLIC_KEY_RAW_B64 = "kQZ9uMPf5mpoy+jMz6G5iNj7YPbrJtSGtPj67+Tczvg=";
  public static final String PUBLIC_WEBSITE_URL = "https://www.vpn-provider.example";
  public static final String UPDATE_MANIFEST_URL = "https://www.vpn-provider.example/updates/channels/stable.json";
  public static final String UPDATE_MANIFEST_PUBLIC_KEY_RAW_B64 = "Rr17y3/s81QfaRVUW2DvGhcmKFUlXz6Vt5pxoWf+Eq4=";
  public static final boolean FEATURE_AMNEZIAWG = true;
  public static final boolean FEATURE_SPLIT_TUNNEL = false;
  public static final boolean FEATURE_MENU_WEBSITE_SHARE = true;
  public static final boolean FEATURE_MENU_CHECK_UPDATES = true;
}
