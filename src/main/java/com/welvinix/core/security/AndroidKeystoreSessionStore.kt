package com.welvinix.core.security

import android.content.Context
import android.util.Base64
import kotlinx.serialization.json.Json

/**
 * Guarda la sesión envuelta con una clave AES no exportable de Android Keystore.
 *
 * SharedPreferences solo contiene el IV y el ciphertext autenticado de StoredSessionSecrets.
 */
class AndroidKeystoreSessionStore(
    context: Context,
    private val keyAlias: String = "mi-progra-session-v1",
    preferencesName: String = "mi-progra-secure-session",
    private val codec: AesGcmPayloadCodec = AesGcmPayloadCodec(),
) : SessionSecretStore {
    private val preferences = context.applicationContext.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)

    /**
     * localState() reads the session during composition, so the decrypted copy is kept in memory.
     */
    @Volatile
    private var cached: StoredSessionSecrets? = null

    @Synchronized
    override fun load(): StoredSessionSecrets? {
        cached?.let { return it }
        val ivText = preferences.getString(IV, null) ?: return null
        val ciphertextText = preferences.getString(PAYLOAD, null) ?: return null
        return try {
            val key = requireNotNull(existingKeystoreKey(keyAlias))
            val plaintext = codec.decrypt(
                key,
                EncryptedPayload(
                    iv = Base64.decode(ivText, Base64.NO_WRAP),
                    ciphertext = Base64.decode(ciphertextText, Base64.NO_WRAP),
                ),
            )
            Json.decodeFromString(StoredSessionSecrets.serializer(), plaintext.decodeToString())
                .also { cached = it }
        } catch (e: Exception) {
            // An unreadable session is dropped, so the user simply signs in again.
            clear()
            null
        }
    }

    @Synchronized
    override fun save(session: StoredSessionSecrets) {
        val plaintext = Json.encodeToString(StoredSessionSecrets.serializer(), session).encodeToByteArray()
        val encrypted = codec.encrypt(existingKeystoreKey(keyAlias) ?: createKeystoreKey(keyAlias), plaintext)
        check(
            preferences.edit()
                .putString(IV, Base64.encodeToString(encrypted.iv, Base64.NO_WRAP))
                .putString(PAYLOAD, Base64.encodeToString(encrypted.ciphertext, Base64.NO_WRAP))
                .commit(),
        ) { "No se ha podido proteger la sesión." }
        cached = session
    }

    @Synchronized
    override fun clear() {
        cached = null
        preferences.edit()
            .remove(IV)
            .remove(PAYLOAD)
            .commit()
    }

    private companion object {
        const val IV = "session.iv"
        const val PAYLOAD = "session.payload"
    }
}
