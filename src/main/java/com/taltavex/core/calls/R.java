package com.taltavex.core.calls;

public final class R {
  private R() {}
}
