/*
 * Wraps a remote JSON API reached over HTTPS. Each public method builds a JSON object body and
 * picks a path, then hands both, with a result deserializer and an optional bearer token, to the
 * private call helper, which sends them through the injected HttpTransport. call unwraps the reply
 * envelope: a non-2xx status or an "error" member becomes a WorkerApiException carrying the
 * server's code, message and details; otherwise the "data" member is decoded into the requested
 * type. Nothing is held between requests except the trimmed base URL, the transport and the Json
 * configuration, so calls are independent of each other.
 */
package com.welvinix.core.network

import com.welvinix.core.model.contracts.FamilyAccessCodeV1
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class MiPrograWorkerClient(
  baseUrl: String,
  private val transport: HttpTransport = UrlConnectionHttpTransport(),
  private val json: Json = Json {
    /**
     * With explicitNulls off, a nullable property missing from a decoded reply reads as null
     * instead of failing. ignoreUnknownKeys lets replies carry fields the model classes lack.
     */
    explicitNulls = false
    ignoreUnknownKeys = true
    encodeDefaults = true
    prettyPrint = false
  },
) : MiPrograApi {
  private val baseUrl = baseUrl.trimEnd('/')

  init {
    // The check runs on the trimmed value, so a URL without the https scheme fails construction
    // with IllegalArgumentException before any request can be built.
    require(this.baseUrl.startsWith("https://")) { "Mi Progra requiere un endpoint HTTPS." }
  }

  // An empty builder still serializes to "{}", so every endpoint receives a JSON object body, even
  // when it takes no fields.
  override suspend fun passkeyCapabilities(): PasskeyCapabilities =
    call("/v1/auth/capabilities", buildJsonObject { }, PasskeyCapabilities.serializer())

  override suspend fun passkeyRegistrationOptions(accessToken: String): PasskeyOptions = call(
    "/v1/auth/passkey/registration/options",
    buildJsonObject { },
    PasskeyOptions.serializer(),
    accessToken,
  )

  // The credential is nested as a JSON object inside the body, not as an encoded string, so its
  // structure reaches the server unchanged.
  override suspend fun verifyPasskeyRegistration(
    accessToken: String,
    requestId: String,
    label: String,
    credential: JsonObject,
  ): PasskeyRegistrationResult = call(
    "/v1/auth/passkey/registration/verify",
    buildJsonObject {
      put("requestId", requestId)
      put("label", label)
      put("credential", credential)
    },
    PasskeyRegistrationResult.serializer(),
    accessToken,
  )

  // No token is passed here, so call's blank default applies and no Authorization header is sent.
  override suspend fun passkeyAssertionOptions(): PasskeyOptions = call(
    "/v1/auth/passkey/assertion/options",
    buildJsonObject { },
    PasskeyOptions.serializer(),
  )

  override suspend fun verifyPasskeyAssertion(requestId: String, credential: JsonObject): WorkerSession =
    call(
      "/v1/auth/passkey/assertion/verify",
      buildJsonObject {
        put("requestId", requestId)
        put("credential", credential)
      },
      WorkerSession.serializer(),
    )

  override suspend fun listPasskeys(accessToken: String): PasskeyList =
    call("/v1/account/passkeys", buildJsonObject { }, PasskeyList.serializer(), accessToken)

  override suspend fun revokePasskey(accessToken: String, credentialId: String): PasskeyRevocation =
    call(
      "/v1/account/passkeys/revoke",
      buildJsonObject { put("credentialId", credentialId) },
      PasskeyRevocation.serializer(),
      accessToken,
    )

  override suspend fun createEmailAccount(email: String, password: String, displayName: String): WorkerSession =
    call(
      "/v1/auth/email/create",
      buildJsonObject {
        put("email", email)
        put("password", password)
        put("displayName", displayName)
      },
      WorkerSession.serializer(),
    )

  override suspend fun signInEmail(email: String, password: String): WorkerSession = call(
    "/v1/auth/email/signin",
    buildJsonObject {
      put("email", email)
      put("password", password)
    },
    WorkerSession.serializer(),
  )

  override suspend fun signInProvider(
    provider: String,
    idToken: String,
    nonce: String,
    email: String,
    displayName: String,
  ): WorkerSession = call(
    "/v1/auth/provider",
    buildJsonObject {
      put("provider", provider)
      put("idToken", idToken)
      // Blank optional values are left out of the body entirely rather than sent as empty strings;
      // provider and idToken are always sent, even if blank.
      if (nonce.isNotBlank()) put("nonce", nonce)
      if (email.isNotBlank()) put("email", email)
      if (displayName.isNotBlank()) put("displayName", displayName)
    },
    WorkerSession.serializer(),
  )

  override suspend fun startAppleSignIn(codeChallenge: String): AppleSignInStart = call(
    "/v1/auth/apple/android/start",
    buildJsonObject { put("codeChallenge", codeChallenge) },
    AppleSignInStart.serializer(),
  )

  override suspend fun exchangeAppleSignIn(code: String, codeVerifier: String): WorkerSession = call(
    "/v1/auth/apple/android/exchange",
    buildJsonObject {
      put("code", code)
      put("codeVerifier", codeVerifier)
    },
    WorkerSession.serializer(),
  )

  override suspend fun currentSession(accessToken: String): CurrentWorkerSession = call(
    "/v1/auth/session",
    buildJsonObject { },
    CurrentWorkerSession.serializer(),
    accessToken,
  )

  override suspend fun refreshSession(refreshToken: String, sessionId: String): WorkerSession = call(
    "/v1/auth/refresh",
    buildJsonObject {
      put("refreshToken", refreshToken)
      put("sessionId", sessionId)
    },
    WorkerSession.serializer(),
  )

  override suspend fun signOut(accessToken: String): SignOutResult = call(
    "/v1/auth/signout",
    buildJsonObject { },
    SignOutResult.serializer(),
    accessToken,
  )

  override suspend fun deleteAccount(accessToken: String, requestId: String): AccountDeletionResult = call(
    "/v1/account/delete",
    buildJsonObject { put("requestId", requestId) },
    AccountDeletionResult.serializer(),
    accessToken,
  )

  override suspend fun registerAccount(
    accessToken: String,
    role: String,
    displayName: String,
  ): RegisteredAccount = call(
    "/v1/account/register",
    buildJsonObject {
      put("role", role)
      put("displayName", displayName)
    },
    RegisteredAccount.serializer(),
    accessToken,
  )

  override suspend fun accountSyncKey(accessToken: String): AccountSyncKey {
    val response = call(
      "/v1/account/sync-key",
      buildJsonObject { },
      AccountSyncKey.serializer(),
      accessToken,
    )
    // The reply must have status exactly "ready" and a key of 40 to 256 characters inclusive. A
    // 39-character key or a status of "pending" throws IllegalArgumentException rather than
    // WorkerApiException, so a caller that catches only the latter will not see this failure.
    require(response.status == "ready" && response.key.length in 40..256) {
      "El servidor no ha devuelto una clave de sincronización válida."
    }
    return response
  }

  // Load and save share one path; the server tells them apart only by the "operation" field.
  override suspend fun loadAccountData(accessToken: String): AccountDataEnvelope = call(
    "/v2/account/data",
    buildJsonObject { put("operation", "load") },
    AccountDataEnvelope.serializer(),
    accessToken,
  )

  override suspend fun saveAccountData(
    accessToken: String,
    request: AccountDataSaveRequest,
  ): AccountDataSaveResult = call(
    "/v2/account/data",
    buildJsonObject {
      put("operation", "save")
      put("requestId", request.requestId)
      put("expectedRevision", request.expectedRevision)
      // schemaVersion is fixed at 3 here whatever the request holds, whereas the snapshot upload
      // takes its schemaVersion from the request.
      put("schemaVersion", 3)
      put("contentHash", request.contentHash)
      put("encryptedData", request.encryptedData)
      put("reason", request.reason)
      put("sourceInstallationId", request.sourceInstallationId)
      put("notify", request.notify)
    },
    AccountDataSaveResult.serializer(),
    accessToken,
  )

  // Key spelling must match the server exactly; this body uses "snapshotID" and
  // "sourceInstallationID", while the v2 save body uses "sourceInstallationId".
  override suspend fun beginFullAccountSnapshot(
    accessToken: String,
    request: FullAccountUploadRequest,
  ): FullAccountUploadStatus = call(
    "/v4/account/snapshot/begin",
    buildJsonObject {
      put("requestId", request.requestId)
      put("snapshotID", request.snapshotID)
      put("syncEpoch", request.syncEpoch)
      put("expectedRevision", request.expectedRevision)
      put("schemaVersion", request.schemaVersion)
      put("contentHash", request.contentHash)
      put("chunkManifestHash", request.chunkManifestHash)
      put("chunkCount", request.chunkCount)
      put("ciphertextByteCount", request.ciphertextByteCount)
      put("sourceInstallationID", request.sourceInstallationID)
      put("cipherFormat", request.cipherFormat)
    },
    FullAccountUploadStatus.serializer(),
    accessToken,
  )

  // The base64url ciphertext and its SHA-256 string come from the caller as given; this client
  // neither computes nor checks either value.
  override suspend fun uploadFullAccountChunk(
    accessToken: String,
    request: FullAccountChunkUploadRequest,
  ): FullAccountChunkReceipt = call(
    "/v4/account/snapshot/chunk",
    buildJsonObject {
      put("requestId", request.requestId)
      put("chunkIndex", request.chunkIndex)
      put("ciphertextBase64Url", request.ciphertextBase64Url)
      put("ciphertextSHA256", request.ciphertextSHA256)
    },
    FullAccountChunkReceipt.serializer(),
    accessToken,
  )

  override suspend fun commitFullAccountSnapshot(
    accessToken: String,
    requestId: String,
  ): FullAccountCommitResponse = call(
    "/v4/account/snapshot/commit",
    buildJsonObject { put("requestId", requestId) },
    FullAccountCommitResponse.serializer(),
    accessToken,
  )

  override suspend fun fullAccountSnapshotStatus(
    accessToken: String,
    requestId: String,
  ): FullAccountStatusLookup = call(
    "/v4/account/snapshot/status",
    buildJsonObject { put("requestId", requestId) },
    FullAccountStatusLookup.serializer(),
    accessToken,
  )

  override suspend fun loadFullAccountSnapshot(accessToken: String): FullAccountLoadResponse = call(
    "/v4/account/snapshot/load",
    buildJsonObject { },
    FullAccountLoadResponse.serializer(),
    accessToken,
  )

  // A stored chunk is addressed by the syncEpoch, revision and chunkIndex triple, so all three
  // must come from the same snapshot.
  override suspend fun loadFullAccountSnapshotChunk(
    accessToken: String,
    syncEpoch: String,
    revision: Long,
    chunkIndex: Int,
  ): FullAccountSnapshotChunk = call(
    "/v4/account/snapshot/load-chunk",
    buildJsonObject {
      put("syncEpoch", syncEpoch)
      put("revision", revision)
      put("chunkIndex", chunkIndex)
    },
    FullAccountSnapshotChunk.serializer(),
    accessToken,
  )

  override suspend fun createFamilyAccessCode(
    accessToken: String,
    requestId: String,
    sharedData: JsonObject,
  ): FamilyAccessCodeV1 = call(
    "/v2/family/code/create",
    buildJsonObject {
      put("requestId", requestId)
      put("sharedData", sharedData)
    },
    FamilyAccessCodeV1.serializer(),
    accessToken,
  )

  override suspend fun redeemFamilyAccessCode(
    accessToken: String,
    requestId: String,
    code: String,
  ): FamilyGrant = call(
    "/v2/family/code/redeem",
    buildJsonObject {
      put("requestId", requestId)
      put("code", code)
    },
    FamilyGrant.serializer(),
    accessToken,
  )

  override suspend fun listFamilyAccess(accessToken: String): FamilyAccessList =
    call("/v1/family/access", buildJsonObject { }, FamilyAccessList.serializer(), accessToken)

  override suspend fun revokeFamilyAccess(accessToken: String, familyUid: String): FamilyRevocation =
    call(
      "/v1/family/revoke",
      buildJsonObject { put("familyUid", familyUid) },
      FamilyRevocation.serializer(),
      accessToken,
    )

  override suspend fun updateFamilyCalendar(
    accessToken: String,
    requestId: String,
    sharedData: JsonObject,
  ): FamilyCalendarUpdate = call(
    "/v1/family/calendar/update",
    buildJsonObject {
      put("requestId", requestId)
      put("sharedData", sharedData)
    },
    FamilyCalendarUpdate.serializer(),
    accessToken,
  )

  // All four push methods route through two shared helpers and differ only in path, so family and
  // sync registrations use identical body shapes.
  override suspend fun registerFamilyPushDevice(
    accessToken: String,
    installationId: String,
    token: String,
    appVersion: String,
  ): PushDeviceRegistration = registerPush(
    "/v1/family/push/register",
    accessToken,
    installationId,
    token,
    appVersion,
  )

  override suspend fun unregisterFamilyPushDevice(
    accessToken: String,
    installationId: String,
  ): PushDeviceUnregistration = unregisterPush(
    "/v1/family/push/unregister",
    accessToken,
    installationId,
  )

  override suspend fun registerSyncPushDevice(
    accessToken: String,
    installationId: String,
    token: String,
    appVersion: String,
  ): PushDeviceRegistration = registerPush(
    "/v1/sync/push/register",
    accessToken,
    installationId,
    token,
    appVersion,
  )

  override suspend fun unregisterSyncPushDevice(
    accessToken: String,
    installationId: String,
  ): PushDeviceUnregistration = unregisterPush(
    "/v1/sync/push/unregister",
    accessToken,
    installationId,
  )

  private suspend fun registerPush(
    path: String,
    accessToken: String,
    installationId: String,
    token: String,
    appVersion: String,
  ): PushDeviceRegistration =
    call(
      path,
      buildJsonObject {
        put("installationId", installationId)
        put("token", token)
        // The platform is hardcoded, so every registration sent by this client reports "android"
        // whatever the caller passes.
        put("platform", "android")
        put("appVersion", appVersion)
      },
      PushDeviceRegistration.serializer(),
      accessToken,
    )

  private suspend fun unregisterPush(
    path: String,
    accessToken: String,
    installationId: String,
  ): PushDeviceUnregistration =
    call(
      path,
      buildJsonObject { put("installationId", installationId) },
      PushDeviceUnregistration.serializer(),
      accessToken,
    )

  // Every endpoint funnels through here, so the whole client shares one header set, one envelope
  // format and one error mapping. Every failure after the transport returns surfaces as
  // WorkerApiException with the HTTP status attached; exceptions thrown by the transport itself
  // pass through unchanged.
  private suspend fun <T> call(
    path: String,
    body: JsonObject,
    serializer: DeserializationStrategy<T>,
    accessToken: String = "",
  ): T {
    val headers = buildMap {
      put("Accept", "application/json")
      put("Content-Type", "application/json; charset=utf-8")
      // The token is checked with isNotBlank, so an empty or whitespace-only token sends no
      // Authorization header instead of an empty "Bearer " value.
      if (accessToken.isNotBlank()) put("Authorization", "Bearer $accessToken")
    }
    val response = transport.execute(
      HttpRequest(
        url = baseUrl + path,
        headers = headers,
        body = json.encodeToString(JsonObject.serializer(), body),
      ),
    )
    // Parsing happens before the status is checked, so a non-JSON body such as an HTML error page,
    // or JSON that is not an object, maps to network/invalid-response even on a 500. The original
    // exception is dropped, and only the status survives.
    val envelope = try {
      json.parseToJsonElement(response.body).jsonObject
    } catch (e: Exception) {
      throw WorkerApiException(
        status = response.status,
        code = "network/invalid-response",
        message = "El servidor ha devuelto una respuesta no válida.",
      )
    }
    // A 2xx reply that still carries an "error" member is treated as a failure. A literal "error":
    // null also counts, because JsonNull is not Kotlin null; the cast below then gives null, so
    // the exception falls back to code "backend/internal" and the generic message.
    if (response.status !in 200..299 || envelope["error"] != null) {
      val error = envelope["error"] as? JsonObject
      throw WorkerApiException(
        status = response.status,
        code = error?.get("code")?.jsonPrimitive?.contentOrNull ?: "backend/internal",
        message = error?.get("message")?.jsonPrimitive?.contentOrNull
          ?: "No se ha podido completar la operación.",
        details = error?.get("details") as? JsonObject,
      )
    }
    // Only a missing "data" key triggers this. "data": null is present as JsonNull and goes on to
    // decoding, where it succeeds only if the target type accepts null.
    val data = envelope["data"] ?: throw WorkerApiException(
      status = response.status,
      code = "network/invalid-response",
      message = "El servidor no ha devuelto los datos esperados.",
    )
    // A reply that parses but does not fit the model, such as a required field being absent or a
    // field having the wrong JSON type, is reported as network/incompatible-response rather than
    // as invalid JSON.
    return try { json.decodeFromJsonElement(serializer, data) } catch (e: Exception) {
      throw WorkerApiException(
        status = response.status,
        code = "network/incompatible-response",
        message = "La respuesta no es compatible con esta versión de Mi Progra.",
      )
    }
  }
}
