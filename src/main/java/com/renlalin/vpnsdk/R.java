package com.renlalin.vpnsdk;

public final class R {
    private R() {}
}
