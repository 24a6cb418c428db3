/*
 * An IllegalArgumentException subclass whose message always asks for a compatible recovery format.
 */
package com.welvinix.core.data.sync

class UnsupportedRecoveryFormat :
    IllegalArgumentException("This backup needs a compatible recovery format")
