package com.taltavex.core.calls;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String LIBRARY_PACKAGE_NAME = "com.taltavex.core.calls";

  public static final String BUILD_TYPE = "debug";

  public static final String RAVEN_WEBRTC_ARTIFACT_COORDINATE = "com.taltavex.webrtc:android-m150-patched:150.7871.01-raven-local.2fec27d2c7b3";
  public static final String RAVEN_WEBRTC_ARTIFACT_SHA256 = "2fec27d2c7b34d7d3d3665ee5a319cd7ec1d8dadbf077c58aa4280dd43721610";

  public static final boolean RAVEN_FRAMECRYPTOR_LOCAL_ACCEPTANCE_PASSED = true;
  public static final boolean RAVEN_FRAMECRYPTOR_ARTIFACT_APPROVED = false;
}
