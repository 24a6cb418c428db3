/*
 * Plain data class describing where an imported roster came from: the source file and its hash,
 * parser version, import order, date coverage and authority.
 */
package com.welvinix.core.data.local

data class RosterProvenanceEntity(
    val provenanceID: String,
    val ownerUID: String,
    val sourceDocumentID: String,
    val sourceFileName: String,
    val fileSHA256: String,
    val idempotencyKey: String,
    val parserVersion: String,
    val sourceOrder: Long,
    val importedAt: String,
    val documentIssuedAt: String?,
    val coverageStart: String,
    val coverageEnd: String,
    val authorityKind: String,
    val authoritativeDatesJson: String,
    val allowsImplicitDeletion: Boolean,
)
