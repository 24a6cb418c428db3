/*
 * Manages the signed-in account: email, Google, passkey and Apple sign-in, account registration,
 * restoring account data from the server or from a file, account deletion, family access and push
 * registration. Most public methods run under one coroutine Mutex, so session changes and token
 * reads from this controller happen one at a time. Restoring takes two steps. preview or
 * previewFile stores a PreparedAccountRecovery in pending, and confirm applies it only while the
 * server session still belongs to its owner. Sign-in, sign-out, cancel, deletion and any new
 * preview discard it. Deletion saves its progress in SharedPreferences, so a retry resumes instead
 * of starting over.
 */
package com.welvinix.app

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.util.Base64
import com.welvinix.core.data.local.MiPrograDatabase
import com.welvinix.core.data.preferences.DevicePreferencesRepository
import com.welvinix.core.data.sync.AccountRecoveryLoader
import com.welvinix.core.data.sync.AccountRecoveryRepository
import com.welvinix.core.data.sync.AccountRecoveryResult
import com.welvinix.core.data.sync.PreparedAccountRecovery
import com.welvinix.core.model.UserRole
import com.welvinix.core.model.contracts.FamilyAccessCodeV1
import com.welvinix.core.network.FamilyAccessList
import com.welvinix.core.network.FamilyCalendarUpdate
import com.welvinix.core.network.FamilyGrant
import com.welvinix.core.network.FamilyRevocation
import com.welvinix.core.network.MiPrograApi
import com.welvinix.core.network.MiPrograWorkerClient
import com.welvinix.core.network.PasskeyRegistrationResult
import com.welvinix.core.network.PushDeviceRegistration
import com.welvinix.core.network.WorkerApiException
import com.welvinix.core.security.AndroidKeystoreAccountSyncKeyStore
import com.welvinix.core.security.AndroidKeystoreSessionStore
import com.welvinix.core.security.SessionSecretStore
import com.welvinix.feature.documents.PersonalDocumentItem
import com.welvinix.platform.identity.AndroidGoogleSignIn
import com.welvinix.platform.identity.AndroidPasskeyCoordinator
import com.welvinix.platform.identity.SessionManager
import com.welvinix.platform.identity.SessionState
import com.welvinix.platform.identity.SignedOutException
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject

/**
 * Implements LocalAccountAccess by passing the signed-in uid to an operation under the same lock.
 * The constructor defaults build the Android-backed client, keystore and preferences, and callers
 * can pass other implementations.
 */
class RecoveryController(
    context: Context,
    internal val database: MiPrograDatabase,
    // The JVM property "welvinix.api.url" points the app at another backend (a local replacement).
    internal val api: MiPrograApi = MiPrograWorkerClient(System.getProperty("welvinix.api.url") ?: "https://welvinix-api.example"),
    private val sessionStore: SessionSecretStore = AndroidKeystoreSessionStore(context),
    private val appleState: SharedPreferences = context.applicationContext.getSharedPreferences(
        "mi-progra-apple-signin",
        Context.MODE_PRIVATE,
    ),
) : LocalAccountAccess {
    /**
     * Preferences, system services and the key store used during deletion go through the
     * application context rather than the passed context.
     */
    internal val appContext = context.applicationContext
    /**
     * Holds "request_id" and "remote_deleted" across process restarts, so a deletion cut off after
     * the server call does not repeat that call.
     */
    private val deletionState = appContext.getSharedPreferences(
        "mi-progra-account-deletion",
        Context.MODE_PRIVATE,
    )
    private val sessions = SessionManager(api, sessionStore)
    private val loader = AccountRecoveryLoader(
        api,
        AndroidKeystoreAccountSyncKeyStore(context),
    )
    private val repository = AccountRecoveryRepository(database)
    /**
     * A Kotlin Mutex is not reentrant. Code holding it must not call another locked method of this
     * class, or it suspends forever.
     */
    private val mutex = Mutex()
    /**
     * Read only by confirm and written only while the lock is held.
     */
    private var pending: PreparedAccountRecovery? = null

    /**
     * These three getters read local session state without the lock and give null unless the state
     * is SignedIn.
     */
    fun accountEmail(): String? =
        (sessions.localState() as? SessionState.SignedIn)?.user?.email

    fun accountUID(): String? =
        (sessions.localState() as? SessionState.SignedIn)?.user?.uid

    /**
     * A blank name gives null, e.g. "  " trims to "" and the filter drops it.
     */
    fun accountDisplayName(): String? =
        (sessions.localState() as? SessionState.SignedIn)?.user?.name?.trim()?.takeIf { it.isNotEmpty() }

    suspend fun validAccessToken(): String = mutex.withLock {
        sessions.validAccessToken()
    }

    /**
     * Throws SignedOutException when not signed in, and IllegalStateException for an anonymous
     * user or a blank uid. The operation runs while the lock is held, so it must not call this
     * controller's locked methods.
     */
    override suspend fun <T> withLocalAccount(operation: suspend (String) -> T): T =
        mutex.withLock {
            val user = (sessions.localState() as? SessionState.SignedIn)?.user
                ?: throw SignedOutException()
            check(!user.isAnonymous && user.uid.isNotBlank())
            operation(user.uid)
        }

    suspend fun signIn(
        email: String,
        password: String,
    ): Unit = mutex.withLock {
        // Clearing here keeps a recovery prepared under the previous account from being confirmed
        // after the switch.
        pending = null
        sessions.signInEmail(email.trim(), password)
    }

    suspend fun signInGoogle(
        activity: Activity,
        serverClientID: String,
        role: String,
    ): Unit = mutex.withLock {
        pending = null
        val signIn = AndroidGoogleSignIn(
            activity = activity,
            serverClientId = serverClientID,
            sessionManager = sessions,
        )
        // This never creates an account. Listing family access works as a probe, and
        // "account/not-registered" triggers registration with the given role.
        // Every account is offered: only previously authorized ones would leave first-time users
        // without a credential.
        val session = signIn.signIn(filterByAuthorizedAccounts = false)
        try {
            api.listFamilyAccess(sessions.validAccessToken())
        } catch (error: WorkerApiException) {
            // Any other worker error propagates, and the session obtained by signIn stays in
            // place.
            if (error.code != "account/not-registered") throw error
            sessions.registerAccount(
                role,
                session.user.name.ifBlank { session.user.email.substringBefore('@') },
            )
        }
    }

    suspend fun signInPasskey(activity: Activity): Unit = mutex.withLock {
        pending = null
        AndroidPasskeyCoordinator(activity, api, sessions).signIn()
    }

    suspend fun startAppleSignIn(activity: Activity): Unit = mutex.withLock {
        pending = null
        // Builds a PKCE pair. 48 random bytes encode to a 64-character URL-safe verifier, and the
        // challenge is the base64url SHA-256 of its ASCII bytes (32 bytes, 43 characters).
        val verifier = ByteArray(48).also(SecureRandom()::nextBytes)
            .let { Base64.encodeToString(it, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING) }
        val challenge = Base64.encodeToString(
            MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)),
            Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING,
        )
        val start = api.startAppleSignIn(challenge)
        // The verifier is committed synchronously before the browser opens, because
        // completeAppleSignIn reads it back from preferences. A failed commit aborts before the
        // browser starts.
        check(appleState.edit().putString("verifier", verifier).commit())
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(start.authorizationUrl)))
    }

    suspend fun completeAppleSignIn(
        uri: Uri,
        role: String,
    ): Unit = mutex.withLock {
        pending = null
        // An "error" parameter ends the flow and clears the stored verifier. "cancelled" returns
        // quietly, and any other value throws a user-facing message.
        uri.getQueryParameter("error")?.takeIf(String::isNotBlank)?.let {
            appleState.edit().clear().commit()
            if (it != "cancelled") error("No se ha podido completar el acceso con Apple.")
            return@withLock
        }
        // A callback without a code, or without a verifier from startAppleSignIn, throws
        // IllegalArgumentException.
        val grant = requireNotNull(uri.getQueryParameter("code"))
        val verifier = requireNotNull(appleState.getString("verifier", null))
        val session = sessions.exchangeAppleGrant(grant, verifier)
        try {
            api.listFamilyAccess(sessions.validAccessToken())
        } catch (error: WorkerApiException) {
            if (error.code != "account/not-registered") throw error
            sessions.registerAccount(
                role,
                session.user.name.ifBlank { session.user.email.substringBefore('@') },
            )
        }
        // The verifier is cleared only after the exchange and the registration probe succeed. An
        // earlier failure leaves it stored.
        check(appleState.edit().clear().commit())
    }

    suspend fun registerPasskey(
        activity: Activity,
        displayName: String,
    ): PasskeyRegistrationResult = mutex.withLock {
        // Unlike the sign-in methods, this leaves pending untouched.
        AndroidPasskeyCoordinator(activity, api, sessions).register(displayName)
    }

    suspend fun createAccount(
        email: String,
        password: String,
        displayName: String,
        role: String,
    ): Unit = mutex.withLock {
        pending = null
        // When a session already exists, only the server-side registration runs, using that
        // session's account.
        if (sessions.localState() !is SessionState.SignedIn) {
            sessions.createEmailAccount(email.trim(), password, displayName.trim())
        }
        sessions.registerAccount(role, displayName.trim())
    }

    /**
     * Returns null, with pending left null, when the loader finds no snapshot for this uid.
     */
    suspend fun preview(): PreparedAccountRecovery? = mutex.withLock {
        pending = null
        val uid = requireNotNull((sessions.localState() as? SessionState.SignedIn)?.user?.uid)
        val token = sessions.validAccessToken()
        val snapshot = loader.load(token, uid) ?: return@withLock null
        // The session is read again after the network load. If its uid no longer matches,
        // IllegalStateException is thrown and nothing is prepared.
        val sessionUID = (sessions.localState() as? SessionState.SignedIn)?.user?.uid
        check(sessionUID == uid)
        repository.prepare(snapshot, uid).also { pending = it }
    }

    suspend fun confirm(): AccountRecoveryResult = mutex.withLock {
        // Calling confirm without a successful preview throws IllegalArgumentException.
        val prepared = requireNotNull(pending)
        // Ownership is checked against the server's view of the session, not only the local state.
        val session = api.currentSession(sessions.validAccessToken())
        check(!session.user.isAnonymous && session.user.uid == prepared.preview.ownerUID)
        // pending is cleared only when the repository succeeds. If confirm throws, the same
        // preparation can be confirmed again.
        repository.confirm(prepared, session.user.uid).also { pending = null }
    }

    suspend fun previewFile(bytes: ByteArray): PreparedAccountRecovery = mutex.withLock {
        pending = null
        val uid = requireNotNull((sessions.localState() as? SessionState.SignedIn)?.user?.uid)
        val session = api.currentSession(sessions.validAccessToken())
        // The server session must match the local uid before the file is decoded for that uid.
        check(!session.user.isAnonymous && session.user.uid == uid)
        val snapshot = AccountRecoveryLoader.decodeFile(bytes, uid)
        repository.prepare(snapshot, uid).also { pending = it }
    }

    suspend fun cancel(): Unit = mutex.withLock {
        pending = null
    }

    suspend fun signOut(): Unit = mutex.withLock {
        pending = null
        sessions.signOut()
    }

    suspend fun deleteAccount(): Boolean = mutex.withLock {
        val uid = requireNotNull((sessions.localState() as? SessionState.SignedIn)?.user?.uid)
        // Se reutiliza el mismo identificador de petición en cada reintento.
        val requestID = deletionState.getString("request_id", null) ?: run {
            val next = UUID.randomUUID().toString()
            check(deletionState.edit().putString("request_id", next).commit())
            next
        }
        if (!deletionState.getBoolean("remote_deleted", false)) {
            val result = api.deleteAccount(sessions.validAccessToken(), requestID)
            // Any status other than "deleted" throws, leaving "remote_deleted" false, so the next
            // call asks the server again with the same id.
            check(result.status == "deleted") { "La eliminación de la cuenta sigue pendiente." }
            check(deletionState.edit().putBoolean("remote_deleted", true).commit())
        }
        // Reminder ids are collected before deleteAccountData runs, so each scheduled reminder can
        // still be cancelled by id afterwards.
        val reminderIDs = database.localOnlyDao()
            .categorySnapshot("personal-document-metadata-v1")
            .map { entity -> entity.localID }
        withContext(Dispatchers.IO) { deleteAccountData() }
        reminderIDs.forEach { id ->
            DocumentExpiryScheduler.cancel(appContext, PersonalDocumentItem(id, ""))
        }
        // If the service is unavailable, the safe call skips clearing notifications.
        appContext.getSystemService(NotificationManager::class.java)?.cancelAll()
        // La clave de sincronización de ese UID se elimina después del borrado remoto.
        AndroidKeystoreAccountSyncKeyStore(appContext).remove(uid)
        DevicePreferencesRepository.create(appContext).clearDeletedAccount()
        sessionStore.clear()
        pending = null
        // The commit result here is ignored.
        appleState.edit().clear().commit()
        // This commit's result is the method's Boolean return value. Every earlier step either
        // completed or threw.
        deletionState.edit().clear().commit()
    }

    /**
     * Each family method fetches a valid token under the lock and forwards the caller's arguments
     * to the API unchanged.
     */
    suspend fun updateFamilyCalendar(
        requestID: String,
        sharedData: JsonObject,
    ): FamilyCalendarUpdate = mutex.withLock {
        api.updateFamilyCalendar(sessions.validAccessToken(), requestID, sharedData)
    }

    suspend fun familyAccess(): FamilyAccessList = mutex.withLock {
        api.listFamilyAccess(sessions.validAccessToken())
    }

    suspend fun createFamilyCode(
        requestID: String,
        sharedData: JsonObject,
    ): FamilyAccessCodeV1 = mutex.withLock {
        api.createFamilyAccessCode(sessions.validAccessToken(), requestID, sharedData)
    }

    suspend fun redeemFamilyCode(
        requestID: String,
        code: String,
    ): FamilyGrant = mutex.withLock {
        api.redeemFamilyAccessCode(sessions.validAccessToken(), requestID, code)
    }

    suspend fun revokeFamilyAccess(familyUID: String): FamilyRevocation = mutex.withLock {
        api.revokeFamilyAccess(sessions.validAccessToken(), familyUID)
    }

    /**
     * Family accounts register for family pushes, every other role for sync pushes. Nothing is sent
     * while signed out.
     */
    suspend fun registerPushToken(
        context: Context,
        token: String,
        role: UserRole,
    ) {
        // This method takes no lock itself, because registerFamilyPush and registerSyncPush each
        // take it and the Mutex is not reentrant. Signed-out callers get a silent return.
        if (accountUID() == null) return
        val installationID = AccountInstallationID.get(context)
        if (role == UserRole.FAMILY) {
            registerFamilyPush(installationID, token, BuildConfig.VERSION_NAME)
        } else {
            registerSyncPush(installationID, token, BuildConfig.VERSION_NAME)
        }
    }

    suspend fun registerFamilyPush(
        installationID: String,
        token: String,
        appVersion: String,
    ): PushDeviceRegistration = mutex.withLock {
        // Reachable directly with a caller-chosen installation id and version, not only through
        // registerPushToken.
        api.registerFamilyPushDevice(sessions.validAccessToken(), installationID, token, appVersion)
    }

    suspend fun registerSyncPush(
        installationID: String,
        token: String,
        appVersion: String,
    ): PushDeviceRegistration = mutex.withLock {
        api.registerSyncPushDevice(sessions.validAccessToken(), installationID, token, appVersion)
    }
}
