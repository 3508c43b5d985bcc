package com.taltavex.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.taltavex.app.debug";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "0.1.0-shell-debug";
  public static final int VERSION_CODE = 555;
  public static final String RAVEN_BACKEND_URL = "https://backend.example";
  public static final String RAVEN_BUILD_ID = "local";
  public static final String RAVEN_FCM_OPTIONS_B64 = "MTo1OTM2NzUzNzI3MDc6YW5kcm9pZDoxODNlY2UxODEyMDMzYWMwZjY1NzE2CkFJemFTeUFMNzZ0QjBiaVZ6dGFHd3BPLWRFcU02TThYa2lSSHpDTQpyYXZlbi1lZDZjYQo1OTM2NzUzNzI3MDc=";
  public static final boolean RAVEN_LOCAL_PHONE_TEST = false;
  public static final boolean RAVEN_LOCAL_CALLS_MODE = true;
}
