package com.welvinix.core.data.logbook

import kotlinx.serialization.json.JsonObject

/**
 * An opened logbook record: who opened it, which record, and the payload it had when opened. A
 * save merges the draft against [original], so edits made elsewhere since opening survive.
 */
class LogbookEditTicket internal constructor(
    val owner: String,
    val recordID: String,
    val original: JsonObject,
)
