package com.welvinix.core.designsystem;

public final class R {
  private R() {}
}
