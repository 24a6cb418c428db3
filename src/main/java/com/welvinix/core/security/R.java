package com.welvinix.core.security;

public final class R {
  private R() {}
}
