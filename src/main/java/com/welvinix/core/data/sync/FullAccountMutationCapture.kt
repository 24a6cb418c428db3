/*
 * Pairs an export, which may be null, with a list of journal key strings.
 */
package com.welvinix.core.data.sync

data class FullAccountMutationCapture(
    val exported: FullAccountInitialExport?,
    val journalKeys: List<String>,
)
