/*
 * Suspending callback that shows a pending Drive authorization prompt: it reads the current
 * pending intent from Compose state and launches that intent's sender through the result launcher.
 */
package com.welvinix.app

import android.app.PendingIntent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

internal class ShowDriveAuthorizationAction(
    private val driveAuthorizationRequest: State<PendingIntent?>,
    private val driveAuthorization: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // When no request is pending, the value is null and nothing is launched.
        driveAuthorizationRequest.value?.let { pendingIntent ->
            driveAuthorization.launch(IntentSenderRequest.Builder(pendingIntent.intentSender).build())
        }
    }
}
