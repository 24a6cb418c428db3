/*
 * Restores an account snapshot either from the server or from a local backup file. The server path
 * checks that the session belongs to the expected user, loads the encrypted envelope and gets the
 * sync key. It then hands decryption to AccountSnapshotReader. The file path checks the size,
 * parses the JSON and checks its format marker. It then runs the planner's preview only so that
 * its ownership and content checks throw on bad input.
 */
package com.welvinix.core.data.sync

import com.welvinix.core.model.contracts.AccountSnapshotV3
import com.welvinix.core.network.MiPrograApi
import com.welvinix.core.security.AccountSyncEnvelopeCodec
import com.welvinix.core.security.AccountSyncKeyStore
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class AccountRecoveryLoader(
    private val api: MiPrograApi,
    private val keys: AccountSyncKeyStore,
    private val codec: AccountSyncEnvelopeCodec = AccountSyncEnvelopeCodec(),
) {
    suspend fun load(accessToken: String, expectedUID: String): AccountSnapshotV3? {
        val session = api.currentSession(accessToken)
        require(!session.user.isAnonymous && session.user.uid == expectedUID && expectedUID.isNotBlank()) {
            "Recovery identity mismatch"
        }
        val envelope = api.loadAccountData(accessToken)
        // An account with nothing stored gives null instead of an error. Any status other than
        // "loaded" fails the next check.
        if (envelope.status == "empty" && envelope.encryptedData == null) return null
        require(envelope.status == "loaded") { "Failed requirement." }
        val encrypted = requireNotNull(envelope.encryptedData)
        if (encrypted["version"]?.jsonPrimitive?.intOrNull != 2) throw UnsupportedRecoveryFormat()
        // The key is fetched from the server only when none is stored for this UID. It is saved
        // before use, so later loads for the same UID skip that call.
        val key = keys.load(expectedUID) ?: run {
            val fetched = api.accountSyncKey(accessToken)
            require(fetched.status == "ready") { "Failed requirement." }
            keys.save(expectedUID, fetched.key)
            fetched.key
        }
        return AccountSnapshotReader.read(envelope, key, expectedUID, codec).snapshot
    }
    companion object {
        /**
         * 20 * 1024 * 1024 = 20,971,520 bytes.
         */
        const val MAX_FILE_BYTES = 20 * 1024 * 1024

        fun decodeFile(bytes: ByteArray, expectedUID: String): AccountSnapshotV3 {
            require(bytes.isNotEmpty() && bytes.size <= MAX_FILE_BYTES) { "Invalid backup size" }
            val root = syncJson.parseToJsonElement(bytes.decodeToString()).jsonObject
            if (root["format"]?.jsonPrimitive?.content != "mi-progra-account-snapshot") {
                throw UnsupportedRecoveryFormat()
            }
            val snapshot = syncJson.decodeFromJsonElement(AccountSnapshotV3.serializer(), root)
            // The preview result is discarded. Passing a null local owner and no local records
            // means only the snapshot's own checks can fail.
            AccountRecoveryPlanner.preview(snapshot, expectedUID, null, emptyList())
            return snapshot
        }
    }
}
