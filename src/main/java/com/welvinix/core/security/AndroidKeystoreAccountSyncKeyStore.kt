/*
 * Keeps one sync key per account in SharedPreferences, encrypted with an AES-GCM key that lives in
 * Android Keystore under keyAlias. save validates the key, creates the Keystore key only on first
 * use, and commits the IV and ciphertext as Base64 under an "account.<uid>" prefix. load reverses
 * that path and deletes entries that no longer decrypt or validate. The top-level helpers find or
 * create the Keystore key by alias.
 */
package com.welvinix.core.security

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

/**
 * Guarda la clave de cuenta envuelta con una clave AES no exportable de Android Keystore.
 *
 * SharedPreferences solo contiene el IV y el ciphertext autenticado.
 */
class AndroidKeystoreAccountSyncKeyStore(
    context: Context,
    private val keyAlias: String = "mi-progra-account-sync-v1",
    preferencesName: String = "mi-progra-secure-account-sync",
    private val codec: AesGcmPayloadCodec = AesGcmPayloadCodec(),
) : AccountSyncKeyStore {
    private val preferences = context.applicationContext.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)

    override fun load(accountUID: String): String? {
        // An invalid UID throws IllegalArgumentException here, before the try, so it reaches the
        // caller instead of being swallowed.
        val prefix = storageKey(accountUID)
        // A missing IV or payload means nothing is stored, so load returns null without touching
        // the Keystore.
        val ivText = preferences.getString("$prefix.iv", null) ?: return null
        val ciphertextText = preferences.getString("$prefix.payload", null) ?: return null
        return try {
            // If the Keystore key is gone, load returns null but leaves the stored entries in
            // place.
            val key = existingKey() ?: return null
            codec.decrypt(
                key,
                EncryptedPayload(
                    iv = Base64.decode(ivText, Base64.NO_WRAP),
                    ciphertext = Base64.decode(ciphertextText, Base64.NO_WRAP),
                ),
            ).decodeToString().also { validateAccountKey(it) }
        } catch (e: Exception) {
            // Any failure here, such as bad Base64, a GCM authentication failure or a decrypted
            // value rejected by validateAccountKey, deletes the entry so later loads return null
            // instead of failing again.
            remove(accountUID)
            null
        }
    }

    override fun save(accountUID: String, accountKey: String) {
        validateAccountKey(accountKey)
        // Reusing the existing alias key keeps entries saved earlier decryptable.
        val encrypted = codec.encrypt(existingKey() ?: createKey(), accountKey.encodeToByteArray())
        val prefix = storageKey(accountUID)
        // commit writes synchronously; a false result throws IllegalStateException rather than
        // losing the key silently.
        check(
            preferences.edit()
                .putString("$prefix.iv", Base64.encodeToString(encrypted.iv, Base64.NO_WRAP))
                .putString("$prefix.payload", Base64.encodeToString(encrypted.ciphertext, Base64.NO_WRAP))
                .commit(),
        ) { "No se ha podido proteger la clave de sincronización." }
    }

    override fun remove(accountUID: String) {
        val prefix = storageKey(accountUID)
        // The commit result is ignored here, and this path also runs from load's failure handling.
        preferences.edit()
            .remove("$prefix.iv")
            .remove("$prefix.payload")
            .commit()
    }

    private fun storageKey(accountUID: String): String {
        // Accepts 8 to 220 letters, digits, '.', '_', ':' or '-', so "user:1234" passes and "abc"
        // fails.
        require(accountUID.matches(Regex("^[A-Za-z0-9._:-]{8,220}$")))
        return "account.$accountUID"
    }

    // Unpadded URL-safe Base64 without whitespace that decodes to 32 bytes.
    private fun validateAccountKey(value: String) {
        // 32 bytes encode to 43 unpadded characters, and a padded 44-character form fails the '='
        // check. Malformed Base64 makes the decoder throw IllegalArgumentException.
        require(
            !value.contains('=') &&
                value.none(Char::isWhitespace) &&
                java.util.Base64.getUrlDecoder().decode(value).size == 32,
        )
    }

    private fun existingKey(): SecretKey? = existingKeystoreKey(keyAlias)

    private fun createKey(): SecretKey = createKeystoreKey(keyAlias)
}

/** The Keystore key under [keyAlias], shared with [AndroidKeystoreSessionStore]. */
internal fun existingKeystoreKey(keyAlias: String): SecretKey? {
    val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
    // Returns null when the alias is absent or does not hold a secret key.
    return keyStore.getKey(keyAlias, null) as? SecretKey
}

internal fun createKeystoreKey(keyAlias: String): SecretKey =
    KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE).run {
        // The key is limited to 256-bit AES in GCM mode without padding. With randomized
        // encryption required, the Keystore rejects caller-chosen IVs when encrypting.
        init(
            KeyGenParameterSpec.Builder(
                keyAlias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true)
                .build(),
        )
        // generateKey also stores the new key in the Keystore under keyAlias.
        generateKey()
    }

private const val ANDROID_KEYSTORE = "AndroidKeyStore"
