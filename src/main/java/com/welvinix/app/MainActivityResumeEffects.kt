package com.welvinix.app

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope
import com.welvinix.core.data.preferences.DevicePreferences
import com.welvinix.core.model.UserRole
import java.io.Closeable

internal class MainActivityResumeEffects(
    private val activity: MainActivity,
    private val role: UserRole,
    private val current: DevicePreferences,
    private val notificationPermission: ManagedActivityResultLauncher<String, Boolean>,
) {
    /**
     * Runs on every resume, so each step below repeats whenever the screen returns to the
     * foreground.
     */
    operator fun invoke(scope: LifecycleResumePauseEffectScope): LifecyclePauseOrDisposeEffectResult {
        // Started first so the close in onPauseOrDispose always has a watch to release.
        val watch: Closeable = AccountConnectivityWatch.start(activity)
        activity.model.reconcileAccount(role, current.pilotRank)
        activity.model.registerPush(role)
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip the
        // request. It is asked once per session: the permission screen itself pauses and resumes
        // the activity, so asking on every resume would loop after a denial.
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !activity.notificationPermissionRequested &&
            ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            activity.notificationPermissionRequested = true
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        // Family accounts skip this retry; every other role retries on each resume.
        if (role != UserRole.FAMILY) activity.model.retryFamilyPublication()
        activity.model.refreshFamilyAccess()
        // Stop watching connectivity once the screen pauses or leaves composition.
        return scope.onPauseOrDispose {
            watch.close()
        }
    }
}
