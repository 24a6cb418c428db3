package com.welvinix.platform.identity;

public final class R {
    private R() {}
}
