/*
 * Bundles six FullSyncCollection fields, one per account area, into a single kotlinx-serializable
 * object; each field lacks a default, so decoding requires all six.
 */
package com.welvinix.core.model.contracts

import kotlinx.serialization.Serializable

@Serializable
data class FullAccountCollections(
    val profile: FullSyncCollection,
    val calendar: FullSyncCollection,
    val logbook: FullSyncCollection,
    val documents: FullSyncCollection,
    val payroll: FullSyncCollection,
    val preferences: FullSyncCollection
)
