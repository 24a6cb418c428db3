package com.welvinix.app

/** Suspending identity mapping: returns the given string unchanged. */
internal class PassThroughString {
  /**
   * Contains no suspension point, so it completes without suspending.
   */
  suspend operator fun invoke(value: String): String = value
}
