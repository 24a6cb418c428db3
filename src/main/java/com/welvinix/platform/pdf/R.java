package com.welvinix.platform.pdf;

public final class R {
    private R() {}
}
