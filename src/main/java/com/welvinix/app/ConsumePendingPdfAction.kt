/*
 * Suspends while the model consumes the pending PDF for the fixed role.
 */
package com.welvinix.app

import com.welvinix.core.model.UserRole

internal class ConsumePendingPdfAction(
    private val activity: MainActivity,
    private val role: UserRole,
) {
    suspend operator fun invoke() {
        activity.model.consumePendingPdf(role)
    }
}
