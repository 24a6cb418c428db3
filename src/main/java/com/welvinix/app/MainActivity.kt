/*
 * Hosts the app's Compose UI behind an optional device-lock gate and routes incoming intents to
 * the MainState view model. Shared or opened PDFs and Apple sign-in callbacks are read in onCreate
 * and again in onNewIntent. The awaitingResult flag is set by the result-launch overrides and
 * cleared on resume; the ON_STOP effect reads it to decide whether to relock. The activity also
 * builds the share intent for flight document packages and moves document copying onto the IO
 * dispatcher.
 */
package com.welvinix.app

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.core.content.IntentCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.welvinix.core.data.calendar.CalendarRepository
import com.welvinix.core.data.preferences.DevicePreferencesRepository
import com.welvinix.core.designsystem.MiPrograTheme
import com.welvinix.feature.upload.FlightDocumentFile
import com.welvinix.feature.upload.FlightDocumentType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Matches only ACTION_VIEW intents, so a null or different action returns false. Scheme, host and
 * path must equal one of two exact forms: the custom scheme form or the https form on the API
 * host. A trailing slash on the path fails, while query parameters are ignored.
 */
internal fun isAppleSignInCallback(action: String?, uri: Uri): Boolean {
    if (action != Intent.ACTION_VIEW) return false
    val customScheme = uri.scheme == "miprogra" && uri.host == "auth" && uri.path == "/apple"
    val universalLink = uri.scheme == "https" && uri.host == "welvinix-api.example" &&
        uri.path == "/v1/auth/apple/android/complete"
    return customScheme || universalLink
}

class MainActivity : ComponentActivity() {
    /**
     * ViewModelProvider keeps MainState across recreation. The three properties below read from
     * the model on every access and hold no copies.
     */
    val model: MainState by lazy { ViewModelProvider(this)[MainState::class.java] }
    val preferences: DevicePreferencesRepository get() = model.preferences
    val calendarRepository: CalendarRepository get() = model.calendar
    val recoveryController: RecoveryController get() = model.recovery

    override fun attachBaseContext(newBase: Context) {
        // The base context is wrapped before any resource lookup, so getString calls in this
        // activity go through the context returned by AppLanguage.wrap.
        super.attachBaseContext(AppLanguage.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs on every creation, including recreation after a configuration change, and is passed
        // the new activity instance.
        model.attachDriveAuthorization(this)
        // After recreation, the original intent would be seen again, so the PDF is only received
        // on a fresh start to avoid handling it twice. The Apple callback below is handled on
        // every creation.
        if (savedInstanceState == null) receiveSharedPdf(intent)
        receiveAppleCallback(intent)
        setContent {
            // Until preferences first emit, the value is null. During that time the lock check is
            // false and MainContent is shown with null preferences.
            val devicePreferences by preferences.values.collectAsStateWithLifecycle(initialValue = null)
            // Per-session only, not persisted.
            val deviceUnlocked = remember { mutableStateOf(false) }
            val unlockLauncher = rememberLauncherForActivityResult(
                ActivityResultContracts.StartActivityForResult(),
                MainActivityUnlockDeviceResult(deviceUnlocked),
            )
            // Leaving the app locks it again when the device lock is enabled. A stop caused by the
            // app's own pickers, camera or consent screens does not, so their results still arrive.
            LifecycleEventEffect(Lifecycle.Event.ON_STOP) {
                // Null preferences count as lock disabled. While a result launch is pending, the
                // stop it causes does not clear the unlocked state.
                if (devicePreferences?.deviceLockEnabled == true && !awaitingResult) deviceUnlocked.value = false
            }
            // Clearing the flag on resume means the next stop that is not a result launch will
            // relock.
            LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { awaitingResult = false }
            // With no device lock left to confirm, this opens the security settings instead.
            val requestUnlock = MainActivityRequestUnlock(this, unlockLauncher)
            // An explicit appearance overrides the system setting.
            val darkTheme = when (devicePreferences?.appearance) {
                "dark" -> true
                "light" -> false
                else -> isSystemInDarkTheme()
            }
            MiPrograTheme(darkTheme = darkTheme) {
                val current = devicePreferences
                // Sync on resume, on network return and on wake signals runs inside MainContent once
                // an account is signed in.
                if (current?.deviceLockEnabled == true && !deviceUnlocked.value) {
                    Surface(Modifier.fillMaxSize()) {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            Button(onClick = requestUnlock) {
                                Text(getString(R.string.settings_unlock))
                            }
                        }
                    }
                } else {
                    MainContent(
                        preferences = current,
                        calendarRepository = calendarRepository,
                        onPasskeySignIn = { recoveryController.signInPasskey(this@MainActivity) },
                        onAccountChanged = { uid: String -> model.accountChanged(uid) },
                    )
                }
            }
        }
    }

    /**
     * True from the launch of one of the app's own activities for a result until the app resumes,
     * so the stop it causes does not relock the app.
     */
    private var awaitingResult = false

    /** Set once the notification permission was asked in this session, so a denial is not asked again. */
    internal var notificationPermissionRequested = false

    @Deprecated("Deprecated in ComponentActivity")
    override fun startActivityForResult(intent: Intent, requestCode: Int, options: Bundle?) {
        // The flag is set before delegating so it is already true when the resulting ON_STOP
        // fires. Launches that go through this method are covered.
        awaitingResult = true
        @Suppress("DEPRECATION")
        super.startActivityForResult(intent, requestCode, options)
    }

    @Deprecated("Deprecated in ComponentActivity")
    override fun startIntentSenderForResult(
        intent: IntentSender,
        requestCode: Int,
        fillInIntent: Intent?,
        flagsMask: Int,
        flagsValues: Int,
        extraFlags: Int,
        options: Bundle?,
    ) {
        // Same as startActivityForResult, for IntentSender-based launches such as consent screens.
        awaitingResult = true
        @Suppress("DEPRECATION")
        super.startIntentSenderForResult(intent, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags, options)
    }

    /**
     * Falls back to the URI's last path segment when the query returns no cursor, an empty cursor
     * or a null name. If that is missing too, it uses "Documento". The query runs on the calling
     * thread.
     */
    fun displayName(uri: Uri): String =
        contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        } ?: uri.lastPathSegment ?: "Documento"

    fun sendFlightDocumentPackage(
        files: List<FlightDocumentFile>,
        flight: String,
        recipients: List<String>,
    ) {
        // URIs keep the order of files, so index 0 matches files.first() in the ClipData below.
        val uris = ArrayList(files.map { Uri.parse(it.uri) })
        val intent = Intent(Intent.ACTION_SEND_MULTIPLE).apply {
            // A wildcard type allows packages that mix PDFs and other file kinds.
            type = "*/*"
            putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
            putExtra(Intent.EXTRA_SUBJECT, getString(R.string.flight_docs_subject, flight))
            // Recipients are added only when there are any, so the receiving app gets no empty
            // address list.
            if (recipients.isNotEmpty()) putExtra(Intent.EXTRA_EMAIL, recipients.toTypedArray())
            putExtra(
                Intent.EXTRA_TEXT,
                buildString {
                    append(getString(R.string.flight_docs_body, flight))
                    append('\n')
                    // Each file adds one bullet line with its type label and name, in list order.
                    files.forEach { file ->
                        append("\u2022 ${flightDocumentTypeLabel(file.type)}: ${file.name}")
                        append('\n')
                    }
                },
            )
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // The ClipData carries every URI so the read grant applies to all of them in the
            // chosen app. files must be non-empty, because first() throws on an empty list.
            clipData = ClipData.newUri(contentResolver, files.first().name, uris.first()).apply {
                uris.drop(1).forEach { addItem(ClipData.Item(it)) }
            }
        }
        startActivity(Intent.createChooser(intent, getString(R.string.flight_docs_chooser)))
    }

    suspend fun saveFlightDocumentCopies(folder: String, files: List<FlightDocumentFile>) {
        // Switches to the IO dispatcher so a caller on the main thread can await the copy. The
        // function returns only after copyFlightDocuments finishes.
        withContext(Dispatchers.IO) {
            copyFlightDocuments(folder, files)
        }
    }

    private fun flightDocumentTypeLabel(type: FlightDocumentType): String = getString(
        when (type) {
            FlightDocumentType.JOURNEY_LOG -> com.welvinix.feature.upload.R.string.flight_docs_journey
            FlightDocumentType.TECH_LOG -> com.welvinix.feature.upload.R.string.flight_docs_tech
            FlightDocumentType.LOADSHEET -> com.welvinix.feature.upload.R.string.flight_docs_loadsheet
            FlightDocumentType.FUEL -> com.welvinix.feature.upload.R.string.flight_docs_fuel
            FlightDocumentType.OTHER -> com.welvinix.feature.upload.R.string.flight_docs_other
        },
    )

    // An intent delivered while the activity is already alive arrives here, not via onCreate.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later getIntent calls, including the one in onCreate
        // after recreation, see the newest intent.
        setIntent(intent)
        receiveSharedPdf(intent)
        receiveAppleCallback(intent)
    }

    private fun receiveAppleCallback(intent: Intent?) {
        // Intents without a data URI are ignored.
        val uri = intent?.data ?: return
        if (isAppleSignInCallback(intent.action, uri)) model.receiveAppleCallback(uri)
    }

    private fun receiveSharedPdf(intent: Intent?) {
        // The MIME type must be exactly application/pdf, so other types and a missing type return
        // early.
        if (intent == null || intent.type != "application/pdf") return
        // SEND reads the stream extra and VIEW reads the data URI. Any other action, or a missing
        // URI, returns without calling the model.
        val uri = when (intent.action) {
            Intent.ACTION_SEND -> IntentCompat.getParcelableExtra(
                intent,
                Intent.EXTRA_STREAM,
                Uri::class.java,
            )
            Intent.ACTION_VIEW -> intent.data
            else -> null
        } ?: return
        model.receivePdf(uri)
    }
}
