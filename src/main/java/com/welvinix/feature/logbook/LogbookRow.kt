/*
 * Pairs a record id with its field values, keyed by LogbookField.
 */
package com.welvinix.feature.logbook

data class LogbookRow(val id: String, val fields: Map<LogbookField, String>)
