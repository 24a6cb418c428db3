/*
 * Compose screen for signing in or creating an account with email and password, or signing in
 * through Google, Apple or passkey callbacks. Each action sets a local busy flag and runs its
 * suspend work in a scope remembered with the screen. On success, most paths read the account UID
 * from the controller and pass it to onSignedIn. The caller's completingApple flag is folded into
 * the same busy state, which disables every control and shows a progress bar. Failures set an
 * error flag, while cancellation is rethrown so it is never reported as a failed attempt.
 */
package com.welvinix.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.welvinix.core.model.UserRole
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * A failure is shown when either the local failed flag or the caller's appleFailed is set, so the
 * caller must clear appleFailed itself.
 */
@Composable
fun AccountEntryScreen(
    controller: RecoveryController,
    role: UserRole,
    completingApple: Boolean = false,
    appleFailed: Boolean = false,
    onGoogle: suspend () -> Unit,
    onApple: suspend () -> Unit,
    onPasskey: suspend () -> Unit,
    onSignedIn: (String) -> Unit,
) {
    // In create mode the name field appears and the Google, Apple and passkey buttons are hidden.
    var create by remember { mutableStateOf(false) }
    var name by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var localBusy by remember { mutableStateOf(false) }
    // Work started outside this screen, passed in as completingApple, locks the controls just like
    // a tap made here.
    val busy = localBusy || completingApple
    var failed by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text(stringResource(R.string.account_access_title),
            style = MaterialTheme.typography.headlineMedium)
        Text(stringResource(R.string.account_access_explanation))
        if (create) OutlinedTextField(value = name, onValueChange = { name = it },
            label = { Text(stringResource(R.string.account_name)) }, singleLine = true,
            enabled = !busy, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(value = email, onValueChange = { email = it },
            label = { Text(stringResource(R.string.recovery_email)) }, singleLine = true,
            enabled = !busy, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(value = password, onValueChange = { password = it },
            label = { Text(stringResource(R.string.recovery_password)) }, singleLine = true,
            enabled = !busy, modifier = Modifier.fillMaxWidth(),
            visualTransformation = PasswordVisualTransformation())
        if (failed || appleFailed) Text(stringResource(R.string.account_access_failed),
            color = MaterialTheme.colorScheme.error)

        // The guard stops a second launch when a tap arrives before recomposition has disabled the
        // button.
        Button(onClick = {
            if (busy) return@Button
            localBusy = true; failed = false
            scope.launch {
                try {
                    // The role is sent as a string: CABIN_CREW becomes "tcp", FAMILY becomes
                    // "family", and any other role falls back to "pilot".
                    if (create) controller.createAccount(email, password, name, when (role) {
                        UserRole.CABIN_CREW -> "tcp"
                        UserRole.FAMILY -> "family"
                        else -> "pilot"
                    })
                    else controller.signIn(email, password)
                    // The password is cleared on success as well, before the screen hands off to
                    // onSignedIn.
                    password = ""
                    // If the controller has no UID, requireNotNull throws
                    // IllegalArgumentException, and the generic catch below turns that into a
                    // failed attempt.
                    onSignedIn(requireNotNull(controller.accountUID()))
                } catch (e: CancellationException) {
                    // Cancellation, for example when the screen leaves composition, propagates
                    // instead of setting failed.
                    throw e
                } catch (_: Exception) {
                    // Failed attempts never keep password text in UI state.
                    password = ""
                    failed = true
                } finally { localBusy = false }
            }
        }, enabled = !busy && email.isNotBlank() && password.isNotBlank() &&
                (!create || name.isNotBlank()), modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(if (create) R.string.account_create else R.string.recovery_sign_in))
        }
        // Switching mode clears only the local error and keeps the typed fields, so the email
        // carries over. appleFailed is left unchanged.
        TextButton(onClick = { create = !create; failed = false }, enabled = !busy) {
            Text(stringResource(
                if (create) R.string.account_existing else R.string.account_new))
        }

        if (!create) OutlinedButton(onClick = {
            if (busy) return@OutlinedButton
            localBusy = true; failed = false
            scope.launch {
                // This path has the same shape as email sign-in: onGoogle must leave the
                // controller signed in, or the missing UID counts as a failure.
                try { onGoogle(); onSignedIn(requireNotNull(controller.accountUID())) }
                catch (e: CancellationException) { throw e }
                catch (_: Exception) { failed = true }
                finally { localBusy = false }
            }
        }, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.account_google))
        }
        // Unlike the other buttons, this handler never calls onSignedIn. After onApple returns,
        // progress and failure reach this screen only through completingApple and appleFailed.
        if (!create) AppleAccountButton(enabled = !busy, onClick = {
            if (busy) return@AppleAccountButton
            localBusy = true; failed = false
            scope.launch {
                try { onApple() } catch (e: CancellationException) { throw e }
                catch (_: Exception) { failed = true } finally { localBusy = false }
            }
        })
        if (!create) OutlinedButton(onClick = {
            if (busy) return@OutlinedButton
            localBusy = true; failed = false
            scope.launch {
                try { onPasskey(); onSignedIn(requireNotNull(controller.accountUID())) }
                catch (e: CancellationException) { throw e }
                catch (_: Exception) { failed = true }
                finally { localBusy = false }
            }
        }, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.account_passkey))
        }
        // The bar also shows while completingApple is true, even when no local work is running.
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
    }
}

/**
 * A full-width outlined button labelled from account_apple that only forwards enabled and onClick.
 */
@Composable fun AppleAccountButton(enabled: Boolean, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, enabled = enabled, modifier = Modifier.fillMaxWidth()) {
        Text(stringResource(R.string.account_apple))
    }
}
