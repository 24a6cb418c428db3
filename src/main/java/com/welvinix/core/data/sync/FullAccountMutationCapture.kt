package com.welvinix.core.data.sync

/**
 * exported may be null while journalKeys is still always present.
 */
internal data class FullAccountMutationCapture(
    val exported: FullAccountInitialExport?,
    val journalKeys: List<String>,
)
