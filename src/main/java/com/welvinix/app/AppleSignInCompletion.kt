/*
 * Runs a supplied suspend completion on the given scope for each newly received URI, and publishes
 * running and failed flags through a StateFlow. Digests of accepted URIs are kept so that repeats
 * are ignored. Cancellation forgets the digest and rethrows, while other exceptions mark the state
 * as failed and go to reportFailure.
 */
package com.welvinix.app

import android.net.Uri
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AppleSignInCompletion(
    private val scope: CoroutineScope,
    private val complete: suspend (Uri) -> Unit,
    private val reportFailure: (Exception) -> Unit = {},
) {
    private val mutableState = MutableStateFlow(AppleCompletionState())
    val state: StateFlow<AppleCompletionState> = mutableState.asStateFlow()
    private val received = mutableSetOf<String>()

    fun receive(uri: Uri) {
        // Each callback URI is handled at most once, keyed by its SHA-256 hex digest.
        val fingerprint = MessageDigest.getInstance("SHA-256")
            .digest(uri.toString().toByteArray())
            .joinToString("") { "%02x".format(it) }
        // While a completion is running, the URI is dropped before its digest is recorded, so the
        // same URI can still be accepted later.
        if (mutableState.value.running || !received.add(fingerprint)) return
        mutableState.value = AppleCompletionState(running = true)
        scope.launch {
            try {
                complete(uri)
                mutableState.value = AppleCompletionState()
            } catch (error: CancellationException) {
                // A cancelled completion forgets the URI so it can be delivered again.
                received.remove(fingerprint)
                mutableState.value = AppleCompletionState()
                throw error
            } catch (error: Exception) {
                // The digest stays recorded, so delivering a failed URI again does not retry it.
                mutableState.value = AppleCompletionState(failed = true)
                reportFailure(error)
            }
        }
    }
}
