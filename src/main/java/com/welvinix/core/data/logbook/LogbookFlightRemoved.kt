package com.welvinix.core.data.logbook

/**
 * The record is deleted, missing or no longer a logbook flight.
 */
class LogbookFlightRemoved : Exception()
