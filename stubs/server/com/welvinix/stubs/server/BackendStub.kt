// Local replacement of the app's backend (https://welvinix-api.example), written from the app's own client calls
// (core/network/MiPrograWorkerClient.kt and the family code; endpoint list in gaps/B1-accounts.md §2.1 and
// gaps/D1-roster-calendar-family.md §2). Everything lives in memory: email accounts (PBKDF2 password hashes),
// sessions with refresh, Google ID tokens of the stand-in account, Apple sign-in (PKCE checked), passkeys (ES256
// signatures checked), account registration and deletion, the sync key, v2 account data, v4 chunked snapshots,
// family codes, grants and the shared calendar, and push devices. Every call is POST with a JSON object body;
// replies are {"data": ...} or {"error": {"code", "message"}}.
package com.welvinix.stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.welvinix.stubs.android.StubGoogleAccount
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class BackendStub(
    /** The Google web client id ID tokens must name; null accepts any "*.apps.googleusercontent.com". */
    private val googleAudience: String? = null,
) : HttpHandler {
    /** Set by StubServers once the server listens; Apple authorization URLs point back here. */
    @Volatile
    var baseUrl: String = ""

    /** Lifetime of access tokens; a test may shorten it to make the app refresh. */
    @Volatile
    var accessLifetime: Duration = Duration.ofHours(1)
    private val refreshLifetime = Duration.ofDays(30)

    private class User(val uid: String, val email: String, var name: String, val provider: String) {
        var salt: ByteArray? = null
        var passwordHash: ByteArray? = null
        var deleted = false
    }

    private class Session(val id: String, val uid: String, val refreshExpiresAt: Instant) {
        var accessToken = ""
        var accessExpiresAt: Instant = Instant.EPOCH
        var refreshToken = ""
        var revoked = false
    }

    private class Registration(val role: String, val displayName: String, val createdAt: Instant) {
        var lastSeenAt: Instant = createdAt
    }

    private class PendingPasskey(val kind: String, val uid: String?, val challenge: String, val expiresAt: Instant)

    private class Passkey(val id: String, val uid: String, val publicKey: ByteArray, val label: String, val createdAt: Instant) {
        var lastUsedAt: Instant? = null
        var signCount = 0L
    }

    private class AppleCode(val challenge: String, val expiresAt: Instant)

    private class AccountData(val revision: Long, val contentHash: String, val encryptedData: JsonObject, val updatedAt: Instant)

    private class Snapshot(val metadata: JsonObject, val chunks: List<ByteArray>)

    private class Upload(val uid: String, val request: JsonObject, val createdAt: Instant) {
        var status = "uploading"
        var updatedAt: Instant = createdAt
        val chunks = sortedMapOf<Int, ByteArray>()
        var committed: JsonObject? = null
    }

    private class FamilyCode(
        val codeID: String,
        val ownerUid: String,
        val requestId: String,
        val displayCode: String,
        val createdAt: Instant,
    ) {
        val expiresAt: Instant = createdAt.plusSeconds(1800)
        var status = "active"
        var recipient: JsonObject? = null
    }

    private class Grant(val ownerUid: String, val familyUid: String) {
        var requestId = ""
        var status = "active"
        var sharedData: JsonObject? = null
        var createdAt: Instant = Instant.EPOCH
        var updatedAt: Instant = Instant.EPOCH
        var revokedAt: Instant? = null
        var accessCode: FamilyCode? = null
    }

    private class PushDevice(val uid: String, val token: String, val appVersion: String)

    private val users = HashMap<String, User>()
    /** "password:<email>", "google:<sub>", "apple:<sub>" -> uid. */
    private val identities = HashMap<String, String>()
    private val sessions = HashMap<String, Session>()
    private val accessTokens = HashMap<String, String>()
    private val registrations = HashMap<String, Registration>()
    private val deletions = HashMap<String, String>()
    private val syncKeys = HashMap<String, String>()
    private val pendingPasskeys = HashMap<String, PendingPasskey>()
    private val passkeys = LinkedHashMap<String, Passkey>()
    private val appleStates = HashMap<String, AppleCode>()
    private val appleCodes = HashMap<String, AppleCode>()
    private val accountData = HashMap<String, AccountData>()
    private val accountDataSaves = HashMap<String, JsonObject>()
    private val snapshots = HashMap<String, Snapshot>()
    private val uploads = HashMap<String, Upload>()
    private val codes = LinkedHashMap<String, FamilyCode>()
    private val grants = LinkedHashMap<String, Grant>()
    private val ownerSharedData = HashMap<String, JsonObject>()
    private val calendarUpdates = HashMap<String, JsonObject>()
    private val familyRedeems = HashMap<String, String>()
    /** "family:<installationId>" / "sync:<installationId>" -> device. */
    private val pushDevices = HashMap<String, PushDevice>()

    /** Pushes the backend would have sent: (device token, kind). */
    val sentPushes: MutableList<Pair<String, String>> = mutableListOf()

    private val json = Json { ignoreUnknownKeys = true }

    override fun handle(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.path
            // The browser half of Apple sign-in: the page Apple would show, answered with the app's callback.
            if (exchange.requestMethod == "GET" && path == "/v1/auth/apple/android/authorize") {
                val location = synchronized(this) { appleAuthorize(exchange.query()["state"]) }
                exchange.send(302, ByteArray(0), "text/plain", mapOf("Location" to location))
                return
            }
            val (status, reply) = try {
                if (exchange.requestMethod != "POST") throw StubError(405, "http/method-not-allowed", "POST only")
                val body = try {
                    json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()) as JsonObject
                } catch (e: Exception) {
                    throw StubError(400, "http/invalid-json", "The body must be a JSON object")
                }
                200 to buildJsonObject { put("data", synchronized(this@BackendStub) { route(path, body, exchange.bearer()) }) }
            } catch (error: StubError) {
                error.status to buildJsonObject {
                    putJsonObject("error") {
                        put("code", error.code)
                        put("message", error.message)
                    }
                }
            }
            exchange.send(status, reply.toString().toByteArray(), "application/json; charset=utf-8")
        } finally {
            exchange.close()
        }
    }

    private fun route(path: String, body: JsonObject, bearer: String?): JsonElement {
        val now = Instant.now().truncatedTo(ChronoUnit.SECONDS)
        fun user(allowDeleted: Boolean = false) = authenticate(bearer, now, allowDeleted)
        return when (path) {
            "/v1/auth/capabilities" -> buildJsonObject {
                put("passkeys", true)
                put("minimumIOSVersion", 17)
                put("minimumAndroidVersion", 28)
            }
            "/v1/auth/email/create" -> createEmailAccount(body, now)
            "/v1/auth/email/signin" -> signInEmail(body, now)
            "/v1/auth/provider" -> signInProvider(body, now)
            "/v1/auth/apple/android/start" -> startApple(body, now)
            "/v1/auth/apple/android/exchange" -> exchangeApple(body, now)
            "/v1/auth/session" -> buildJsonObject {
                put("renewableSession", true)
                put("user", userJson(user().second))
            }
            "/v1/auth/refresh" -> refresh(body, now)
            "/v1/auth/signout" -> {
                user().first.revoked = true
                buildJsonObject { put("signedOut", true) }
            }
            "/v1/auth/passkey/registration/options" -> passkeyRegistrationOptions(user().second, now)
            "/v1/auth/passkey/registration/verify" -> verifyPasskeyRegistration(user().second, body, now)
            "/v1/auth/passkey/assertion/options" -> passkeyAssertionOptions(now)
            "/v1/auth/passkey/assertion/verify" -> verifyPasskeyAssertion(body, now)
            "/v1/account/passkeys" -> {
                val uid = user().second.uid
                buildJsonObject {
                    putJsonArray("passkeys") {
                        passkeys.values.filter { it.uid == uid }.forEach { passkey ->
                            addJsonObject {
                                put("id", passkey.id)
                                put("label", passkey.label)
                                put("createdAt", passkey.createdAt.toString())
                                passkey.lastUsedAt?.let { put("lastUsedAt", it.toString()) }
                            }
                        }
                    }
                }
            }
            "/v1/account/passkeys/revoke" -> {
                val uid = user().second.uid
                val id = body.string("credentialId")
                if (passkeys[id]?.uid != uid) throw StubError(404, "auth/passkey-not-found", "Unknown passkey")
                passkeys.remove(id)
                buildJsonObject {
                    put("status", "revoked")
                    put("credentialId", id)
                }
            }
            "/v1/account/register" -> register(user().second, body, now)
            "/v1/account/delete" -> deleteAccount(user(allowDeleted = true).second, body)
            "/v1/account/sync-key" -> buildJsonObject {
                put("status", "ready")
                // 32 random bytes, unpadded base64url: 43 characters, stable per account.
                put("key", syncKeys.getOrPut(user().second.uid) { base64Url(StubIds.bytes(32)) })
            }
            "/v2/account/data" -> handleAccountData(user().second.uid, body, now)
            "/v4/account/snapshot/begin" -> beginSnapshot(user().second.uid, body, now)
            "/v4/account/snapshot/chunk" -> uploadChunk(user().second.uid, body, now)
            "/v4/account/snapshot/commit" -> commitSnapshot(user().second.uid, body, now)
            "/v4/account/snapshot/status" -> {
                val requestId = body.string("requestId")
                val upload = uploads[requestId]?.takeIf { it.uid == user().second.uid }
                if (upload == null) {
                    buildJsonObject {
                        put("status", "unknown")
                        put("requestId", requestId)
                    }
                } else {
                    uploadStatus(requestId, upload)
                }
            }
            "/v4/account/snapshot/load" -> {
                val head = snapshots[user().second.uid]
                buildJsonObject {
                    if (head == null) {
                        put("status", "empty")
                    } else {
                        put("status", "ready")
                        put("snapshot", head.metadata)
                    }
                }
            }
            "/v4/account/snapshot/load-chunk" -> loadChunk(user().second.uid, body)
            "/v2/family/code/create" -> createFamilyCode(registered(user().second), body, now)
            "/v2/family/code/redeem" -> redeemFamilyCode(registered(user().second), body, now)
            "/v1/family/access" -> familyAccess(registered(user().second), now)
            "/v1/family/revoke" -> revokeFamily(registered(user().second), body, now)
            "/v1/family/calendar/update" -> updateFamilyCalendar(registered(user().second), body, now)
            "/v1/family/push/register" -> registerPush("family", user().second, body)
            "/v1/family/push/unregister" -> unregisterPush("family", user().second, body)
            "/v1/sync/push/register" -> registerPush("sync", user().second, body)
            "/v1/sync/push/unregister" -> unregisterPush("sync", user().second, body)
            else -> throw StubError(404, "http/not-found", "No such endpoint: $path")
        }
    }

    // ---- sessions ---------------------------------------------------------------------------

    private fun authenticate(bearer: String?, now: Instant, allowDeleted: Boolean): Pair<Session, User> {
        val token = bearer ?: throw StubError(401, "auth/missing-token", "Sign-in required")
        val session = accessTokens[token]?.let(sessions::get) ?: throw StubError(401, "auth/invalid-token", "Unknown token")
        if (session.revoked) throw StubError(401, "auth/session-revoked", "The session has ended")
        if (session.accessToken != token || session.accessExpiresAt <= now) {
            throw StubError(401, "auth/token-expired", "The access token has expired")
        }
        val user = users.getValue(session.uid)
        if (user.deleted && !allowDeleted) throw StubError(401, "auth/user-deleted", "The account was deleted")
        return session to user
    }

    private fun newSession(user: User, now: Instant): JsonObject {
        val session = Session(StubIds.token(16), user.uid, now.plus(refreshLifetime))
        sessions[session.id] = session
        return rotate(session, user, now)
    }

    private fun rotate(session: Session, user: User, now: Instant): JsonObject {
        accessTokens.remove(session.accessToken)
        session.accessToken = StubIds.token()
        session.accessExpiresAt = now.plus(accessLifetime)
        session.refreshToken = StubIds.token()
        accessTokens[session.accessToken] = session.id
        return buildJsonObject {
            put("token", session.accessToken)
            put("refreshToken", session.refreshToken)
            put("sessionId", session.id)
            put("accessExpiresAt", session.accessExpiresAt.toString())
            put("refreshExpiresAt", session.refreshExpiresAt.toString())
            put("user", userJson(user))
        }
    }

    private fun refresh(body: JsonObject, now: Instant): JsonObject {
        val session = sessions[body.string("sessionId")]
        if (session == null || session.revoked || session.refreshToken != body.string("refreshToken") ||
            session.refreshExpiresAt <= now || users.getValue(session.uid).deleted
        ) {
            throw StubError(401, "auth/invalid-refresh-token", "The session can't be renewed")
        }
        return rotate(session, users.getValue(session.uid), now)
    }

    private fun userJson(user: User) = buildJsonObject {
        put("uid", user.uid)
        put("email", user.email)
        put("name", user.name)
        put("provider", user.provider)
        put("isAnonymous", false)
    }

    private fun userFor(identity: String, email: String, name: String, provider: String): User {
        identities[identity]?.let { uid -> return users.getValue(uid) }
        val user = User(StubIds.alphanumeric(28), email, name, provider)
        users[user.uid] = user
        identities[identity] = user.uid
        return user
    }

    // ---- email, Google, Apple ------------------------------------------------------------------

    private fun createEmailAccount(body: JsonObject, now: Instant): JsonObject {
        val email = body.string("email").trim().lowercase()
        val password = body.string("password")
        if (!Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(email)) throw StubError(400, "auth/invalid-email", "Invalid email")
        if (password.length < 6) throw StubError(400, "auth/weak-password", "The password needs 6 characters or more")
        if (identities.containsKey("password:$email")) throw StubError(409, "auth/email-already-in-use", "The email is taken")
        val user = userFor("password:$email", email, body.optionalString("displayName").trim(), "password")
        user.salt = StubIds.bytes(16)
        user.passwordHash = hashPassword(password, user.salt!!)
        return newSession(user, now)
    }

    private fun signInEmail(body: JsonObject, now: Instant): JsonObject {
        val email = body.string("email").trim().lowercase()
        val user = identities["password:$email"]?.let(users::get)
        if (user == null || !hashPassword(body.string("password"), user.salt!!).contentEquals(user.passwordHash)) {
            throw StubError(401, "auth/invalid-credentials", "Wrong email or password")
        }
        return newSession(user, now)
    }

    private fun hashPassword(password: String, salt: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(password.toCharArray(), salt, 10_000, 256)).encoded

    private fun signInProvider(body: JsonObject, now: Instant): JsonObject {
        if (body.string("provider") != "google") throw StubError(400, "auth/unsupported-provider", "Unsupported provider")
        val claims = verifyGoogleIdToken(body.string("idToken"), now)
        body.optionalString("nonce").takeIf { it.isNotEmpty() }?.let { nonce ->
            if (claims.optionalString("nonce") != nonce) throw StubError(401, "auth/invalid-id-token", "Nonce mismatch")
        }
        val user = userFor(
            "google:${claims.string("sub")}",
            claims.string("email"),
            claims.optionalString("name").ifBlank { body.optionalString("displayName") },
            "google",
        )
        return newSession(user, now)
    }

    /** An HS256 JWT signed with the Google stand-in's key, issued by accounts.google.com for this app. */
    private fun verifyGoogleIdToken(token: String, now: Instant): JsonObject {
        fun invalid(): Nothing = throw StubError(401, "auth/invalid-id-token", "The Google ID token is not valid")
        val parts = token.split('.')
        if (parts.size != 3) invalid()
        // The signature is an HS256 MAC under the key shared with StubGoogleAccount, whereas real
        // Google ID tokens are RS256-signed and checked against Google's published public keys, so
        // a token from a real Google account fails here.
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(StubGoogleAccount.SIGNING_KEY.toByteArray(), "HmacSHA256")) }
        if (base64Url(mac.doFinal("${parts[0]}.${parts[1]}".toByteArray())) != parts[2]) invalid()
        val claims = try {
            json.parseToJsonElement(Base64.getUrlDecoder().decode(parts[1]).decodeToString()).jsonObject
        } catch (e: Exception) {
            invalid()
        }
        val audience = claims.optionalString("aud")
        val audienceValid = googleAudience?.let { it == audience } ?: audience.endsWith(".apps.googleusercontent.com")
        if (claims.optionalString("iss") !in setOf("https://accounts.google.com", "accounts.google.com") || !audienceValid ||
            (claims["exp"]?.jsonPrimitive?.longOrNull ?: 0) <= now.epochSecond ||
            claims["email_verified"]?.jsonPrimitive?.booleanOrNull != true
        ) {
            invalid()
        }
        return claims
    }

    private fun startApple(body: JsonObject, now: Instant): JsonObject {
        val challenge = body.string("codeChallenge")
        if (!Regex("^[A-Za-z0-9_-]{43}$").matches(challenge)) throw StubError(400, "auth/invalid-code-challenge", "Invalid code challenge")
        val state = StubIds.token(16)
        val expiresAt = now.plus(Duration.ofMinutes(10))
        appleStates[state] = AppleCode(challenge, expiresAt)
        return buildJsonObject {
            put("authorizationUrl", "$baseUrl/v1/auth/apple/android/authorize?state=$state")
            put("expiresAt", expiresAt.toString())
        }
    }

    /** Apple's page signs in the stand-in Apple user and sends the browser back to the app with a one-time code. */
    private fun appleAuthorize(state: String?): String {
        val pending = state?.let(appleStates::remove)
        if (pending == null || pending.expiresAt <= Instant.now()) return "miprogra://auth/apple?error=invalid_request"
        // No sign-in page is shown: a live state turns straight into a code, whereas Apple's page
        // first has the user sign in.
        val code = StubIds.token(24)
        appleCodes[code] = AppleCode(pending.challenge, Instant.now().plus(Duration.ofMinutes(5)))
        return "miprogra://auth/apple?code=$code"
    }

    private fun exchangeApple(body: JsonObject, now: Instant): JsonObject {
        val code = appleCodes.remove(body.string("code"))
        if (code == null || code.expiresAt <= now) throw StubError(400, "auth/invalid-grant", "Unknown or used Apple code")
        // PKCE: the verifier must hash to the challenge sent at start.
        if (base64Url(sha256(body.string("codeVerifier").toByteArray(Charsets.US_ASCII))) != code.challenge) {
            throw StubError(400, "auth/invalid-code-verifier", "The code verifier does not match")
        }
        // Every Apple sign-in reaches the same fixed subject, email and name, so all of them land
        // on one account, and nothing is exchanged with Apple.
        return newSession(userFor("apple:$APPLE_SUBJECT", APPLE_EMAIL, APPLE_NAME, "apple"), now)
    }

    // ---- passkeys ------------------------------------------------------------------------------

    private fun passkeyRegistrationOptions(user: User, now: Instant): JsonObject {
        val requestId = StubIds.token(16)
        val challenge = StubIds.token()
        pendingPasskeys[requestId] = PendingPasskey("registration", user.uid, challenge, now.plus(Duration.ofMinutes(5)))
        return buildJsonObject {
            put("requestId", requestId)
            putJsonObject("options") {
                put("challenge", challenge)
                putJsonObject("rp") {
                    put("id", RELYING_PARTY)
                    put("name", "Mi Progra")
                }
                putJsonObject("user") {
                    put("id", base64Url(user.uid.toByteArray()))
                    put("name", user.email)
                    put("displayName", user.name.ifBlank { user.email })
                }
                putJsonArray("pubKeyCredParams") {
                    addJsonObject {
                        put("type", "public-key")
                        put("alg", -7)
                    }
                }
                put("timeout", 300_000)
                put("attestation", "none")
                putJsonObject("authenticatorSelection") {
                    put("authenticatorAttachment", "platform")
                    put("residentKey", "required")
                    put("requireResidentKey", true)
                    put("userVerification", "required")
                }
                putJsonArray("excludeCredentials") {
                    passkeys.values.filter { it.uid == user.uid }.forEach { passkey ->
                        addJsonObject {
                            put("type", "public-key")
                            put("id", passkey.id)
                        }
                    }
                }
            }
        }
    }

    private fun verifyPasskeyRegistration(user: User, body: JsonObject, now: Instant): JsonObject {
        val pending = pendingPasskeys.remove(body.string("requestId"))
        if (pending == null || pending.kind != "registration" || pending.uid != user.uid || pending.expiresAt <= now) {
            throw StubError(400, "auth/passkey-request-invalid", "Unknown or expired passkey request")
        }
        val credential = body.obj("credential")
        val response = credential.obj("response")
        checkClientData(response.string("clientDataJSON"), "webauthn.create", pending.challenge)
        // The key is taken from response.publicKey and no attestationObject is parsed, so the
        // registration's relying-party hash and flags are never checked; a WebAuthn relying party
        // reads and verifies them from the attestation.
        val publicKey = try {
            decode(response.string("publicKey")).also { KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(it)) }
        } catch (e: Exception) {
            throw StubError(400, "auth/passkey-invalid", "Unreadable public key")
        }
        val id = credential.string("id")
        if (passkeys.containsKey(id)) throw StubError(409, "auth/passkey-exists", "Passkey already registered")
        passkeys[id] = Passkey(id, user.uid, publicKey, body.optionalString("label").trim().ifBlank { "Passkey" }, now)
        return buildJsonObject {
            put("status", "registered")
            put("credentialId", id)
            put("userHandle", base64Url(user.uid.toByteArray()))
        }
    }

    private fun passkeyAssertionOptions(now: Instant): JsonObject {
        val requestId = StubIds.token(16)
        val challenge = StubIds.token()
        pendingPasskeys[requestId] = PendingPasskey("assertion", null, challenge, now.plus(Duration.ofMinutes(5)))
        return buildJsonObject {
            put("requestId", requestId)
            putJsonObject("options") {
                put("challenge", challenge)
                put("rpId", RELYING_PARTY)
                put("timeout", 300_000)
                put("userVerification", "required")
                putJsonArray("allowCredentials") { }
            }
        }
    }

    private fun verifyPasskeyAssertion(body: JsonObject, now: Instant): JsonObject {
        val pending = pendingPasskeys.remove(body.string("requestId"))
        if (pending == null || pending.kind != "assertion" || pending.expiresAt <= now) {
            throw StubError(400, "auth/passkey-request-invalid", "Unknown or expired passkey request")
        }
        val credential = body.obj("credential")
        val response = credential.obj("response")
        val passkey = passkeys[credential.string("id")] ?: throw StubError(401, "auth/passkey-unknown", "Unknown passkey")
        val clientData = checkClientData(response.string("clientDataJSON"), "webauthn.get", pending.challenge)
        val authenticatorData = decode(response.string("authenticatorData"))
        val signCount = if (authenticatorData.size >= 37) {
            java.nio.ByteBuffer.wrap(authenticatorData, 33, 4).int.toLong() and 0xffffffffL
        } else {
            -1L
        }
        // Only the user-present bit is tested: although the options ask for user verification, the
        // user-verified bit is not read, which WebAuthn requires when verification is required.
        val valid = authenticatorData.size >= 37 &&
            authenticatorData.copyOfRange(0, 32).contentEquals(sha256(RELYING_PARTY.toByteArray())) &&
            (authenticatorData[32].toInt() and 0x01) != 0 &&
            (signCount > passkey.signCount || (signCount == 0L && passkey.signCount == 0L)) &&
            response.optionalString("userHandle").let { it.isEmpty() || it == base64Url(passkey.uid.toByteArray()) } &&
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(passkey.publicKey)))
                update(authenticatorData)
                update(sha256(clientData))
                runCatching { verify(decode(response.string("signature"))) }.getOrDefault(false)
            }
        if (!valid) throw StubError(401, "auth/passkey-invalid", "The passkey assertion is not valid")
        val user = users.getValue(passkey.uid)
        if (user.deleted) throw StubError(401, "auth/user-deleted", "The account was deleted")
        passkey.signCount = signCount
        passkey.lastUsedAt = now
        return newSession(user, now)
    }

    private fun checkClientData(encoded: String, type: String, challenge: String): ByteArray {
        val bytes = decode(encoded)
        val clientData = try {
            json.parseToJsonElement(bytes.decodeToString()).jsonObject
        } catch (e: Exception) {
            throw StubError(400, "auth/passkey-invalid", "Unreadable client data")
        }
        // Only type and challenge are compared; the origin in the client data is not checked,
        // which a WebAuthn relying party must do.
        if (clientData.optionalString("type") != type || clientData.optionalString("challenge") != challenge) {
            throw StubError(401, "auth/passkey-invalid", "Wrong passkey challenge")
        }
        return bytes
    }

    // ---- account -------------------------------------------------------------------------------

    private fun registered(user: User): Pair<User, Registration> =
        user to (registrations[user.uid] ?: throw StubError(403, "account/not-registered", "The account is not registered"))

    private fun register(user: User, body: JsonObject, now: Instant): JsonObject {
        val role = body.string("role")
        if (role !in setOf("pilot", "tcp", "family")) throw StubError(400, "account/invalid-role", "Unknown role")
        val registration = registrations.getOrPut(user.uid) {
            Registration(role, body.optionalString("displayName").trim().ifBlank { user.name.ifBlank { user.email.substringBefore('@') } }, now)
        }
        registration.lastSeenAt = now
        return buildJsonObject {
            put("uid", user.uid)
            put("email", user.email)
            put("role", registration.role)
            put("displayName", registration.displayName)
            put("createdAt", registration.createdAt.toString())
            put("lastSeenAt", registration.lastSeenAt.toString())
        }
    }

    /** Idempotent per requestId: a retry after success answers "deleted" again. */
    private fun deleteAccount(user: User, body: JsonObject): JsonObject {
        val requestId = body.string("requestId")
        val done = deletions[requestId]
        if (done != null && done != user.uid) throw StubError(409, "account/request-conflict", "requestId belongs to another account")
        if (done == null) {
            if (user.deleted) throw StubError(401, "auth/user-deleted", "The account was deleted")
            user.deleted = true
            identities.values.removeAll { it == user.uid }
            registrations.remove(user.uid)
            syncKeys.remove(user.uid)
            accountData.remove(user.uid)
            snapshots.remove(user.uid)
            uploads.values.removeAll { it.uid == user.uid }
            passkeys.values.removeAll { it.uid == user.uid }
            codes.values.removeAll { it.ownerUid == user.uid }
            grants.values.removeAll { it.ownerUid == user.uid || it.familyUid == user.uid }
            ownerSharedData.remove(user.uid)
            pushDevices.values.removeAll { it.uid == user.uid }
            deletions[requestId] = user.uid
        }
        return buildJsonObject { put("status", "deleted") }
    }

    private fun handleAccountData(uid: String, body: JsonObject, now: Instant): JsonObject = when (body.string("operation")) {
        "load" -> {
            val current = accountData[uid]
            buildJsonObject {
                put("status", if (current == null) "empty" else "loaded")
                put("revision", current?.revision ?: 0L)
                put("schemaVersion", 3)
                put("contentHash", current?.contentHash ?: "")
                put("updatedAt", (current?.updatedAt ?: now).toString())
                current?.let { put("encryptedData", it.encryptedData) }
            }
        }
        "save" -> accountDataSaves["$uid:${body.string("requestId")}"] ?: run {
            val current = accountData[uid]
            if (body.long("expectedRevision") != (current?.revision ?: 0L)) {
                throw StubError(409, "account-data/revision-conflict", "The account data changed meanwhile")
            }
            val saved = AccountData((current?.revision ?: 0L) + 1, body.string("contentHash"), body.obj("encryptedData"), now)
            accountData[uid] = saved
            val notified = if (body["notify"]?.jsonPrimitive?.booleanOrNull == true) {
                notifyDevices("sync", uid, except = body.optionalString("sourceInstallationId"))
            } else {
                0
            }
            buildJsonObject {
                put("status", "saved")
                put("revision", saved.revision)
                put("schemaVersion", 3)
                put("contentHash", saved.contentHash)
                put("updatedAt", now.toString())
                putJsonObject("notification") { put("sent", notified) }
            }.also { accountDataSaves["$uid:${body.string("requestId")}"] = it }
        }
        else -> throw StubError(400, "http/invalid-request", "Unknown operation")
    }

    // ---- v4 snapshots --------------------------------------------------------------------------

    private fun beginSnapshot(uid: String, body: JsonObject, now: Instant): JsonObject {
        val requestId = body.string("requestId")
        val fields = listOf(
            "snapshotID", "syncEpoch", "expectedRevision", "schemaVersion", "contentHash", "chunkManifestHash",
            "chunkCount", "ciphertextByteCount", "sourceInstallationID", "cipherFormat",
        )
        val request = buildJsonObject { fields.forEach { put(it, body[it] ?: throw StubError(400, "http/invalid-request", "Missing $it")) } }
        uploads[requestId]?.let { existing ->
            if (existing.uid != uid || existing.request != request) {
                throw StubError(409, "full-account/request-conflict", "requestId already used for another upload")
            }
            return uploadStatus(requestId, existing)
        }
        if (request.long("schemaVersion") != 4L || request.string("cipherFormat") != "mi-progra-account-data-v2") {
            throw StubError(400, "full-account/unsupported-format", "Unsupported snapshot format")
        }
        if (request.long("chunkCount") !in 1L..100_000L || request.long("ciphertextByteCount") < 1L) {
            throw StubError(400, "http/invalid-request", "Invalid chunk count or size")
        }
        val head = snapshots[uid]?.metadata
        if (request.long("expectedRevision") != (head?.long("revision") ?: 0L)) {
            throw StubError(409, "full-account/revision-conflict", "The snapshot revision changed meanwhile")
        }
        if (head != null && head.string("syncEpoch") != request.string("syncEpoch")) {
            throw StubError(409, "full-account/epoch-mismatch", "Another sync epoch is active")
        }
        val upload = Upload(uid, request, now)
        uploads[requestId] = upload
        return uploadStatus(requestId, upload)
    }

    private fun uploadStatus(requestId: String, upload: Upload) = buildJsonObject {
        put("status", upload.status)
        put("requestId", requestId)
        upload.request.forEach { (key, value) -> put(key, value) }
        upload.committed?.let { put("committedRevision", it.long("revision")) }
        put("createdAt", upload.createdAt.toString())
        put("updatedAt", upload.updatedAt.toString())
        put("receivedChunks", upload.chunks.size)
        put("receivedBytes", upload.chunks.values.sumOf { it.size.toLong() })
    }

    private fun uploadChunk(uid: String, body: JsonObject, now: Instant): JsonObject {
        val requestId = body.string("requestId")
        val upload = uploads[requestId]?.takeIf { it.uid == uid } ?: throw StubError(404, "full-account/upload-not-found", "Unknown upload")
        val index = body.long("chunkIndex").toInt()
        if (index !in 0 until upload.request.long("chunkCount").toInt()) throw StubError(400, "http/invalid-request", "Chunk index out of range")
        val bytes = try {
            Base64.getUrlDecoder().decode(body.string("ciphertextBase64Url"))
        } catch (e: Exception) {
            throw StubError(400, "http/invalid-request", "Chunk is not base64url")
        }
        val digest = sha256(bytes).hex()
        if (digest != body.string("ciphertextSHA256")) throw StubError(400, "full-account/chunk-digest-mismatch", "Chunk digest mismatch")
        if (upload.status == "uploading") {
            upload.chunks[index] = bytes
            upload.updatedAt = now
        }
        return buildJsonObject {
            put("status", "received")
            put("requestId", requestId)
            put("chunkIndex", index)
            put("byteCount", bytes.size)
            put("ciphertextSHA256", digest)
        }
    }

    private fun commitSnapshot(uid: String, body: JsonObject, now: Instant): JsonObject {
        val upload = uploads[body.string("requestId")]?.takeIf { it.uid == uid }
            ?: throw StubError(404, "full-account/upload-not-found", "Unknown upload")
        upload.committed?.let { committed ->
            return buildJsonObject {
                put("status", "replayed")
                put("snapshot", committed)
            }
        }
        val request = upload.request
        if (upload.chunks.size != request.long("chunkCount").toInt()) throw StubError(409, "full-account/chunks-missing", "Chunks missing")
        if (upload.chunks.values.sumOf { it.size.toLong() } != request.long("ciphertextByteCount")) {
            throw StubError(409, "full-account/size-mismatch", "Uploaded size differs from the declared size")
        }
        val head = snapshots[uid]?.metadata
        if (request.long("expectedRevision") != (head?.long("revision") ?: 0L)) {
            throw StubError(409, "full-account/revision-conflict", "The snapshot revision changed meanwhile")
        }
        val metadata = buildJsonObject {
            put("status", "ready")
            put("snapshotID", request["snapshotID"]!!)
            put("syncEpoch", request["syncEpoch"]!!)
            put("revision", request.long("expectedRevision") + 1)
            put("schemaVersion", request["schemaVersion"]!!)
            put("contentHash", request["contentHash"]!!)
            put("chunkManifestHash", request["chunkManifestHash"]!!)
            put("chunkCount", request["chunkCount"]!!)
            put("ciphertextByteCount", request["ciphertextByteCount"]!!)
            put("sourceInstallationID", request["sourceInstallationID"]!!)
            put("committedAt", now.toString())
        }
        snapshots[uid] = Snapshot(metadata, upload.chunks.values.toList())
        upload.status = "committed"
        upload.committed = metadata
        upload.updatedAt = now
        notifyDevices("sync", uid, except = request.string("sourceInstallationID"))
        return buildJsonObject {
            put("status", "committed")
            put("snapshot", metadata)
        }
    }

    private fun loadChunk(uid: String, body: JsonObject): JsonObject {
        val head = snapshots[uid] ?: throw StubError(404, "full-account/snapshot-not-found", "No snapshot")
        if (head.metadata.string("syncEpoch") != body.string("syncEpoch") || head.metadata.long("revision") != body.long("revision")) {
            throw StubError(409, "full-account/revision-stale", "That revision is no longer the current one")
        }
        val index = body.long("chunkIndex").toInt()
        val bytes = head.chunks.getOrNull(index) ?: throw StubError(404, "full-account/chunk-not-found", "No such chunk")
        return buildJsonObject {
            put("status", "ready")
            put("syncEpoch", body.string("syncEpoch"))
            put("revision", body.long("revision"))
            put("chunkIndex", index)
            put("ciphertextBase64Url", base64Url(bytes))
            put("ciphertextSHA256", sha256(bytes).hex())
            put("byteCount", bytes.size)
        }
    }

    // ---- family --------------------------------------------------------------------------------

    private fun codeJson(code: FamilyCode, now: Instant) = buildJsonObject {
        if (code.status == "active" && code.expiresAt <= now) code.status = "expired"
        put("format", "mi-progra-family-access-code")
        put("schemaVersion", 1)
        put("codeID", code.codeID)
        put("ownerUID", code.ownerUid)
        put("ownerDisplayName", registrations[code.ownerUid]?.displayName ?: "")
        put("idempotencyKey", code.requestId)
        put("createdAt", code.createdAt.toString())
        put("expiresAt", code.expiresAt.toString())
        put("singleUse", true)
        put("status", code.status)
        if (code.status == "active") put("displayCode", code.displayCode)
        code.recipient?.let { put("recipient", it) }
    }

    private fun grantJson(grant: Grant, now: Instant) = buildJsonObject {
        val owner = users[grant.ownerUid]
        put("ownerUid", grant.ownerUid)
        put("ownerEmail", owner?.email ?: "")
        put("ownerDisplayName", registrations[grant.ownerUid]?.displayName ?: "")
        put("ownerRole", registrations[grant.ownerUid]?.role ?: "")
        put("familyUid", grant.familyUid)
        put("recipientDisplayName", registrations[grant.familyUid]?.displayName ?: "")
        put("recipientRole", registrations[grant.familyUid]?.role ?: "")
        put("requestId", grant.requestId)
        put("status", grant.status)
        grant.sharedData?.let { put("sharedData", it) }
        put("createdAt", grant.createdAt.toString())
        put("updatedAt", grant.updatedAt.toString())
        put("revokedAt", grant.revokedAt?.toString() ?: "")
        grant.accessCode?.let { put("accessCode", codeJson(it, now)) }
    }

    private fun createFamilyCode(owner: Pair<User, Registration>, body: JsonObject, now: Instant): JsonObject {
        val (user, registration) = owner
        if (registration.role == "family") throw StubError(403, "family/owner-role-required", "Family accounts can't share")
        val requestId = body.string("requestId")
        codes.values.firstOrNull { it.ownerUid == user.uid && it.requestId == requestId }?.let { return codeJson(it, now) }
        val sharedData = checkSharedData(body.obj("sharedData"))
        ownerSharedData[user.uid] = sharedData
        var display: String
        do {
            display = StubIds.alphanumeric(8, "ABCDEFGHJKLMNPQRSTUVWXYZ23456789")
        } while (codes.values.any { it.displayCode == display })
        val code = FamilyCode(StubIds.token(16), user.uid, requestId, display, now)
        codes[code.codeID] = code
        return codeJson(code, now)
    }

    private fun redeemFamilyCode(family: Pair<User, Registration>, body: JsonObject, now: Instant): JsonObject {
        val (user, registration) = family
        val requestId = body.string("requestId")
        familyRedeems["${user.uid}:$requestId"]?.let { key -> return grantJson(grants.getValue(key), now) }
        if (registration.role != "family") throw StubError(403, "family/recipient-role-required", "Only family accounts redeem codes")
        val entered = body.string("code").uppercase().filter { it.isLetterOrDigit() }
        val code = codes.values.firstOrNull { it.displayCode == entered && it.status == "active" }
            ?: throw StubError(404, "family/code-not-found", "Unknown code")
        if (code.expiresAt <= now) {
            code.status = "expired"
            throw StubError(410, "family/code-expired", "The code has expired")
        }
        if (code.ownerUid == user.uid) throw StubError(409, "family/self-redeem", "A code can't be redeemed by its owner")
        code.status = "redeemed"
        code.recipient = buildJsonObject {
            put("uid", user.uid)
            put("displayName", registration.displayName)
            put("role", registration.role)
            put("redeemedAt", now.toString())
        }
        val key = "${code.ownerUid}:${user.uid}"
        val grant = grants.getOrPut(key) { Grant(code.ownerUid, user.uid).apply { createdAt = now } }
        grant.requestId = requestId
        grant.status = "active"
        grant.revokedAt = null
        grant.sharedData = ownerSharedData[code.ownerUid]
        grant.updatedAt = now
        grant.accessCode = code
        familyRedeems["${user.uid}:$requestId"] = key
        return grantJson(grant, now)
    }

    private fun familyAccess(caller: Pair<User, Registration>, now: Instant): JsonObject {
        val uid = caller.first.uid
        return buildJsonObject {
            putJsonArray("pending") {
                codes.values.filter { it.ownerUid == uid }.map { codeJson(it, now) }
                    .filter { it.string("status") == "active" }.forEach { add(it) }
            }
            putJsonArray("grants") { grants.values.filter { it.ownerUid == uid }.forEach { add(grantJson(it, now)) } }
            putJsonArray("received") { grants.values.filter { it.familyUid == uid }.forEach { add(grantJson(it, now)) } }
        }
    }

    private fun revokeFamily(owner: Pair<User, Registration>, body: JsonObject, now: Instant): JsonObject {
        val familyUid = body.string("familyUid")
        val grant = grants["${owner.first.uid}:$familyUid"]?.takeIf { it.status == "active" }
            ?: throw StubError(404, "family/grant-not-found", "No active access for that person")
        grant.status = "revoked"
        grant.revokedAt = now
        grant.updatedAt = now
        // A revoked person no longer reads the calendar.
        grant.sharedData = null
        return buildJsonObject {
            put("status", "revoked")
            put("familyUid", familyUid)
        }
    }

    private fun updateFamilyCalendar(owner: Pair<User, Registration>, body: JsonObject, now: Instant): JsonObject {
        val (user, registration) = owner
        if (registration.role == "family") throw StubError(403, "family/owner-role-required", "Family accounts can't share")
        val requestKey = "${user.uid}:${body.string("requestId")}"
        calendarUpdates[requestKey]?.let { return it }
        val sharedData = checkSharedData(body.obj("sharedData"))
        ownerSharedData[user.uid] = sharedData
        val active = grants.values.filter { it.ownerUid == user.uid && it.status == "active" }
        var sent = 0
        var skipped = 0
        active.forEach { grant ->
            grant.sharedData = sharedData
            grant.updatedAt = now
            val delivered = notifyDevices("family", grant.familyUid)
            if (delivered == 0) skipped += 1 else sent += delivered
        }
        return buildJsonObject {
            put("status", "updated")
            put("updated", active.size)
            put("updatedAt", now.toString())
            putJsonObject("notification") {
                put("sent", sent)
                put("skipped", skipped)
                put("failed", 0)
                put("removed", 0)
            }
        }.also { calendarUpdates[requestKey] = it }
    }

    /** Shared calendars are SharedCalendarV1: schema 2, an owner and a calendar with at most 500 events. */
    private fun checkSharedData(sharedData: JsonObject): JsonObject {
        val calendar = sharedData["calendar"] as? JsonObject
        val events = calendar?.get("events") as? JsonArray
        if (sharedData["schemaVersion"]?.jsonPrimitive?.longOrNull != 2L || sharedData["owner"] !is JsonObject ||
            events == null || events.size > 500 || calendar?.get("month")?.jsonPrimitive?.longOrNull !in 0L..11L
        ) {
            throw StubError(400, "family/invalid-shared-data", "sharedData is not a shared calendar")
        }
        return sharedData
    }

    // ---- push ----------------------------------------------------------------------------------

    private fun registerPush(kind: String, user: User, body: JsonObject): JsonObject {
        val installationId = body.string("installationId")
        if (body.string("platform") != "android" && body.string("platform") != "ios") {
            throw StubError(400, "http/invalid-request", "Unknown platform")
        }
        pushDevices["$kind:$installationId"] = PushDevice(user.uid, body.string("token"), body.string("appVersion"))
        return buildJsonObject {
            put("status", "registered")
            put("platform", body.string("platform"))
            put("installationId", installationId)
        }
    }

    private fun unregisterPush(kind: String, user: User, body: JsonObject): JsonObject {
        val installationId = body.string("installationId")
        if (pushDevices["$kind:$installationId"]?.uid == user.uid) pushDevices.remove("$kind:$installationId")
        return buildJsonObject {
            put("status", "unregistered")
            put("installationId", installationId)
        }
    }

    /** Records a push to each device of [uid] of that kind; returns how many. */
    private fun notifyDevices(kind: String, uid: String, except: String = ""): Int {
        val targets = pushDevices.filter { (key, device) -> key.startsWith("$kind:") && device.uid == uid && key != "$kind:$except" }
        // Recording is the whole delivery: no push service is contacted, so a token is never
        // checked for validity and no send can fail.
        targets.values.forEach { sentPushes += it.token to kind }
        return targets.size
    }

    /** Push registration of an installation, for tests: (uid, token) or null. */
    @Synchronized
    fun pushDevice(kind: String, installationId: String): Pair<String, String>? =
        pushDevices["$kind:$installationId"]?.let { it.uid to it.token }

    // ---- JSON helpers --------------------------------------------------------------------------

    private fun JsonObject.string(name: String): String =
        (this[name] as? JsonPrimitive)?.takeIf { it.isString }?.content
            ?: throw StubError(400, "http/invalid-request", "Missing or invalid $name")

    private fun JsonObject.optionalString(name: String): String =
        (this[name] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.contentOrNull ?: ""

    private fun JsonObject.long(name: String): Long =
        (this[name] as? JsonPrimitive)?.longOrNull ?: throw StubError(400, "http/invalid-request", "Missing or invalid $name")

    private fun JsonObject.obj(name: String): JsonObject =
        this[name] as? JsonObject ?: throw StubError(400, "http/invalid-request", "Missing or invalid $name")

    private fun decode(value: String): ByteArray = try {
        Base64.getUrlDecoder().decode(value)
    } catch (e: Exception) {
        throw StubError(400, "http/invalid-request", "Invalid base64url")
    }

    private companion object {
        const val RELYING_PARTY = "welvinix-api.example"
        const val APPLE_SUBJECT = "001042.stubapple.0042"
        const val APPLE_EMAIL = "crew.apple@privaterelay.appleid.com"
        const val APPLE_NAME = "Apple Crew"
    }
}
