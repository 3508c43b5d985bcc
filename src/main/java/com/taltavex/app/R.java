package com.taltavex.app;

public final class R {
  private R() {}
  public static final class drawable {
    public static int raven_app_icon = 2131165311;
    private drawable() {}
  }
  public static final class raw {
    public static int raven_incoming_ring = 2131492867;
    private raw() {}
  }
  public static final class style {
    public static int Theme_Raven = 2131624206;
    private style() {}
  }
  public static final class xml {
    public static int data_extraction_rules = 2131755009;
    public static int network_security_config = 2131755010;
    private xml() {}
  }
}
