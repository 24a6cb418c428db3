package com.welvinix.feature.family

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.welvinix.core.model.UserRole

/**
 * Crew members generate a single-use code and see who follows their calendar; family members
 * redeem a code and see whose calendars they receive.
 */
@Composable
fun FamilyAccessScreen(
    state: FamilyAccessState,
    role: UserRole,
    onInput: (String) -> Unit,
    onGenerate: () -> Unit,
    onRedeem: () -> Unit,
    onRevoke: (String) -> Unit,
    onRefresh: () -> Unit,
    onClose: () -> Unit,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 18.dp),
        contentPadding = PaddingValues(vertical = 18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            TextButton(onClick = onClose) { Text(stringResource(R.string.family_close)) }
            Text(stringResource(R.string.family_access_title), style = MaterialTheme.typography.headlineSmall)
        }
        if (state.failed) {
            item { Text(stringResource(R.string.family_access_error), color = MaterialTheme.colorScheme.error) }
        }
        if (role != UserRole.FAMILY) {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(stringResource(R.string.family_generate_intro))
                    Button(onClick = onGenerate, enabled = !state.isBusy, modifier = Modifier.fillMaxWidth()) {
                        Text(stringResource(R.string.family_generate))
                    }
                    // The code is shown only after this session generated one.
                    state.displayCode?.let { code ->
                        Text(code, style = MaterialTheme.typography.displaySmall)
                        state.expiresAt?.let { Text(stringResource(R.string.family_expires, it)) }
                    }
                }
            }
            item { Text(stringResource(R.string.family_people), style = MaterialTheme.typography.titleMedium) }
            val people = state.sharedPeople
            items(
                count = people.size,
                key = itemKeyAt({ it.uid }, people),
                contentType = itemContentTypeAt(nullItemKey, people),
                itemContent = familyRevokeItem({ onRevoke(it.uid) }, state, people),
            )
        } else {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(stringResource(R.string.family_code_intro))
                    OutlinedTextField(
                        value = state.inputCode,
                        onValueChange = onInput,
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(stringResource(R.string.family_code_label)) },
                        singleLine = true,
                    )
                    Button(
                        onClick = onRedeem,
                        enabled = !state.isBusy && state.inputCode.isNotBlank(),
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(stringResource(R.string.family_redeem)) }
                }
            }
            item { Text(stringResource(R.string.family_calendars), style = MaterialTheme.typography.titleMedium) }
            val calendars = state.receivedPeople
            items(
                count = calendars.size,
                key = itemKeyAt({ it.uid }, calendars),
                contentType = itemContentTypeAt(nullItemKey, calendars),
                itemContent = familyPersonItem(calendars),
            )
        }
        item(content = refreshItem(onRefresh, state))
    }
}

@Composable
internal fun FamilyPersonContent(item: FamilyPerson) {
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(item.name, style = MaterialTheme.typography.titleMedium)
        Text(stringResource(familyStatusLabel(item.status)), color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
internal fun FamilyRevokeContent(onRevoke: (FamilyPerson) -> Unit, item: FamilyPerson, state: FamilyAccessState) {
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(item.name, style = MaterialTheme.typography.titleMedium)
        Text(stringResource(familyStatusLabel(item.status)), color = MaterialTheme.colorScheme.onSurfaceVariant)
        TextButton(onClick = { onRevoke(item) }, enabled = !state.isBusy) {
            Text(stringResource(R.string.family_revoke), color = MaterialTheme.colorScheme.error)
        }
    }
}

private fun familyStatusLabel(status: String): Int = when (status) {
    "active" -> R.string.family_status_active
    "revoked" -> R.string.family_status_revoked
    else -> R.string.family_status_pending
}
