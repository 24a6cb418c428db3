/*
 * Exception with the fixed message full-snapshot/conflicts-present.
 */
package com.welvinix.app

class FullAccountConflictsPresent : IllegalStateException("full-snapshot/conflicts-present")
