// Stand-in for the device's passkey provider (Credential Manager's platform authenticator can't run here): a
// software authenticator with EC P-256 keys kept in memory. It answers WebAuthn creation and request options with
// the JSON shapes Android gives apps (response.publicKey for creation; authenticatorData, clientDataJSON and an
// ES256 signature for assertions), which the backend replacement verifies.
package com.welvinix.stubs.android

import java.nio.ByteBuffer
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

object StubPasskeyAuthenticator {
    /**
     * Every call uses one fixed origin, whereas on a device the origin is derived from the calling
     * app's signing certificate.
     */
    private const val ORIGIN = "android:apk-key-hash:welvinix-stub"

    private class Passkey(val id: String, val rpId: String, val userHandle: String, val keys: KeyPair) {
        var signCount = 0
    }

    private val passkeys = mutableListOf<Passkey>()

    @Synchronized
    fun register(requestJson: String): String {
        val options = Json.parseToJsonElement(requestJson).jsonObject
        val rpId = options["rp"]!!.jsonObject["id"]!!.jsonPrimitive.content
        val userHandle = options["user"]!!.jsonObject["id"]!!.jsonPrimitive.content
        val keys = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        val passkey = Passkey(encode(ByteArray(16).also(SecureRandom()::nextBytes)), rpId, userHandle, keys)
        // excludeCredentials in the options is never read, and an earlier passkey for the same
        // relying party and user is silently replaced; a WebAuthn authenticator instead refuses to
        // create a credential when it already holds one listed there.
        passkeys.removeAll { it.rpId == rpId && it.userHandle == userHandle }
        passkeys += passkey
        val clientData = clientData("webauthn.create", options)
        return buildJsonObject {
            put("id", passkey.id)
            put("rawId", passkey.id)
            put("type", "public-key")
            put("authenticatorAttachment", "platform")
            putJsonObject("response") {
                put("clientDataJSON", encode(clientData))
                // At registration these are the same 37 bytes as in an assertion, without the
                // attested credential data (credential id and public key) that real registration
                // authenticator data carries, and no attestationObject is returned.
                put("authenticatorData", encode(authenticatorData(passkey)))
                put("publicKey", encode(keys.public.encoded))
                put("publicKeyAlgorithm", -7)
                putJsonArray("transports") { add("internal") }
            }
            putJsonObject("clientExtensionResults") { }
        }.toString()
    }

    @Synchronized
    fun authenticate(requestJson: String): String {
        val options = Json.parseToJsonElement(requestJson).jsonObject
        val rpId = options["rpId"]!!.jsonPrimitive.content
        val allowed = options["allowCredentials"]?.jsonArray.orEmpty().map { it.jsonObject["id"]!!.jsonPrimitive.content }
        val passkey = passkeys.lastOrNull { it.rpId == rpId && (allowed.isEmpty() || it.id in allowed) }
            ?: throw IllegalStateException("No passkey for $rpId")
        passkey.signCount += 1
        val clientData = clientData("webauthn.get", options)
        val authenticatorData = authenticatorData(passkey)
        val signature = Signature.getInstance("SHA256withECDSA").run {
            initSign(passkey.keys.private)
            update(authenticatorData)
            update(MessageDigest.getInstance("SHA-256").digest(clientData))
            sign()
        }
        return buildJsonObject {
            put("id", passkey.id)
            put("rawId", passkey.id)
            put("type", "public-key")
            put("authenticatorAttachment", "platform")
            putJsonObject("response") {
                put("clientDataJSON", encode(clientData))
                put("authenticatorData", encode(authenticatorData))
                put("signature", encode(signature))
                put("userHandle", passkey.userHandle)
            }
            putJsonObject("clientExtensionResults") { }
        }.toString()
    }

    private fun clientData(type: String, options: JsonObject): ByteArray = buildJsonObject {
        put("type", type)
        put("challenge", options["challenge"]!!.jsonPrimitive.content)
        put("origin", ORIGIN)
    }.toString().toByteArray()

    /** rpIdHash, flags (user present and verified), signature counter. */
    private fun authenticatorData(passkey: Passkey): ByteArray =
        ByteBuffer.allocate(37)
            .put(MessageDigest.getInstance("SHA-256").digest(passkey.rpId.toByteArray()))
            .put(0x05.toByte())
            .putInt(passkey.signCount)
            .array()

    private fun encode(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
}
