package com.taltavex.core.camerashield;

public final class R {
    private R() { }
}
