/*
 * IllegalArgumentException with a fixed message saying recovery ownership failed verification.
 */
package com.welvinix.core.data.sync

class RecoveryOwnershipMismatch : IllegalArgumentException("Recovery data ownership could not be verified")
