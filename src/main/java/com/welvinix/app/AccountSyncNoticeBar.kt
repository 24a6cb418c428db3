/*
 * Shows account sync status as a bar whose content follows the notice case: a progress bar with
 * loading text, an error message with an optional retry button, or a recovery summary with a
 * dismiss button. The bar holds no state and never changes the notice itself; after retry or
 * dismiss runs, it only changes when the caller passes a new notice.
 */
package com.welvinix.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
fun AccountSyncNoticeBar(notice: AccountSyncNotice, retry: () -> Unit, dismiss: () -> Unit) {
    // Returning before Surface means Idle emits nothing, not even padding, so the Idle branch
    // below only keeps the when complete.
    if (notice == AccountSyncNotice.Idle) return
    Surface(color = MaterialTheme.colorScheme.surfaceContainer) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            when (notice) {
                AccountSyncNotice.Idle -> Unit
                AccountSyncNotice.Loading -> {
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                    Text(stringResource(R.string.account_sync_loading))
                }
                is AccountSyncNotice.Failed -> {
                    Text(
                        stringResource(
                            when {
                                // Flags are checked in order and the first true one wins, so a
                                // notice that is both unavailable and unsupported shows the
                                // service-pending text.
                                notice.serviceUnavailable -> R.string.account_sync_service_pending
                                notice.unsupported -> R.string.recovery_unsupported
                                notice.initialMasterRequired -> R.string.account_sync_initial_pending
                                else -> R.string.account_sync_failed
                            }
                        ),
                        color = MaterialTheme.colorScheme.error
                    )
                    // Only service-unavailable failures hide retry; unsupported or initial-master
                    // failures still offer it.
                    if (!notice.serviceUnavailable) TextButton(retry) { Text(stringResource(R.string.account_sync_retry)) }
                }
                is AccountSyncNotice.Recovered -> {
                    // calendarCount and logbookCount fill the string's format arguments in that
                    // order.
                    Text(
                        stringResource(
                            R.string.account_sync_recovered,
                            notice.calendarCount,
                            notice.logbookCount
                        )
                    )
                    Text(
                        stringResource(R.string.account_sync_legacy_preserved),
                        style = MaterialTheme.typography.bodySmall
                    )
                    TextButton(onClick = dismiss) { Text(stringResource(R.string.account_sync_ok)) }
                }
            }
        }
    }
}
