/*
 * Failure kinds that LogbookState can carry in its nullable problem field.
 */
package com.welvinix.feature.logbook

enum class LogbookProblem { SIGN_IN, CONFLICT, REMOVED, PROTECTED, INVALID, FAILED }
