package com.welvinix.core.data.logbook

/**
 * The draft and the stored record changed the same fields in different ways; [paths] names them.
 */
class LogbookFieldConflict(val paths: List<String>) : Exception()
