/*
 * Error naming the record type and the fields on which the legacy references disagree.
 */
package com.welvinix.core.data.sync

class LegacyRecordIdentityConflict(
    val recordType: String,
    val differingFields: List<String>,
) : IllegalArgumentException("Legacy references disagree")
