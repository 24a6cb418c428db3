package com.welvinix.core.data;

public final class R {
    private R() {}
}
