// Stand-in for the Google account of the device (Google sign-in and Drive authorization can't run here).
// It issues the tokens the Google stand-ins hand to the app: an ID token (a JWT signed with HS256) and a Drive
// access token. The backend and Drive replacements in stubs/server check both with the same key.
package com.welvinix.stubs.android

import java.time.Instant
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object StubGoogleAccount {
    /** Shared with stubs/server (BackendStub, DriveStub); not a secret of any real service. */
    const val SIGNING_KEY = "welvinix-stub-google-identity-v1"
    const val SUBJECT = "100000000000000000042"
    const val EMAIL = "crew.tester@gmail.com"
    const val NAME = "Crew Tester"

    fun idToken(audience: String): String {
        val now = Instant.now().epochSecond
        val header = encode("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val payload = encode(
            buildJsonObject {
                put("iss", "https://accounts.google.com")
                put("aud", audience)
                put("sub", SUBJECT)
                put("email", EMAIL)
                put("email_verified", true)
                put("name", NAME)
                put("iat", now)
                put("exp", now + 3600)
            }.toString().toByteArray(),
        )
        return "$header.$payload.${encode(sign("$header.$payload"))}"
    }

    fun driveAccessToken(scopes: List<String>): String {
        val payload = encode(
            buildJsonObject {
                put("sub", SUBJECT)
                put("email", EMAIL)
                put("scope", JsonPrimitive(scopes.joinToString(" ")))
                put("exp", Instant.now().epochSecond + 3600)
            }.toString().toByteArray(),
        )
        return "ya29.$payload.${encode(sign("drive:$payload"))}"
    }

    private fun sign(text: String): ByteArray =
        Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(SIGNING_KEY.toByteArray(), "HmacSHA256"))
            doFinal(text.toByteArray())
        }

    private fun encode(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
}
