package com.welvinix.core.data.logbook

/**
 * The stored flight is signed, so edits are refused.
 */
class LogbookProtectedFlight : Exception()
