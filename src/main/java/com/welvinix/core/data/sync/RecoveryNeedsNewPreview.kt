/*
 * IllegalStateException with a fixed message asking to prepare recovery again.
 */
package com.welvinix.core.data.sync

class RecoveryNeedsNewPreview : IllegalStateException("Local data changed; prepare recovery again")
