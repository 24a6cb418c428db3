/*
 * Dismisses the sync feedback held since construction when invoked.
 */
package com.welvinix.app

internal class DismissSyncFeedbackAction(
    private val feedback: AccountSyncFeedback,
) {
    operator fun invoke() = feedback.dismiss()
}
