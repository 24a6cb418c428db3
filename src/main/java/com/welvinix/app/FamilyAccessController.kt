/*
 * Drives family sharing: an owner builds a share code from their calendar snapshot and can revoke
 * recipients, while a family member redeems a code. All UI state sits in one StateFlow. Each
 * public action except input and refresh runs through operation, which lets only one run at a
 * time, sets isBusy and turns errors into the failed flag. Successful actions end in refresh,
 * which reloads access, hands it to the refresh coordinator and rebuilds the list for the role.
 */
package com.welvinix.app

import com.welvinix.core.data.calendar.CalendarRepository
import com.welvinix.core.model.UserRole
import com.welvinix.feature.family.FamilyAccessState
import com.welvinix.feature.family.FamilyPerson
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex

class FamilyAccessController(
    private val account: RecoveryController,
    private val calendar: CalendarRepository,
    private val refreshCache: FamilyAccessRefreshCoordinator,
) {
    private val mutable = MutableStateFlow(FamilyAccessState())
    val state: StateFlow<FamilyAccessState> = mutable.asStateFlow()
    private val mutex = Mutex()

    fun input(value: String) {
        // Typing is ignored while an operation holds the mutex, so the code cannot change during a
        // redeem; an edit also clears an earlier failure.
        if (!mutex.isLocked) mutable.value = mutable.value.copy(inputCode = value, failed = false)
    }

    suspend fun generate(role: UserRole) = operation {
        // A failed require throws, and operation reports that as failed rather than crashing.
        require(role != UserRole.FAMILY)
        val requestID = familyRequestID("code")
        val snapshot = calendar.professionalSnapshot()
        // Without an owner base the call stops here, before any account request.
        val location = requireNotNull(calendar.professionalBaseIATA()) { "family/owner-base-required" }
        val grant = account.createFamilyCode(
            requestID,
            buildFamilySharedData(snapshot, location, hideCourseType = calendar.familyHidesCourseType()),
        )
        mutable.value = mutable.value.copy(displayCode = requireNotNull(grant.displayCode), expiresAt = grant.expiresAt)
        refresh(role)
    }

    suspend fun redeem(role: UserRole) = operation {
        require(role == UserRole.FAMILY)
        val requestID = familyRequestID("redeem")
        account.redeemFamilyCode(requestID, mutable.value.inputCode)
        // The input is cleared only after a successful redeem; on failure the typed code stays for
        // a retry.
        mutable.value = mutable.value.copy(inputCode = "")
        refresh(role)
    }

    suspend fun revoke(role: UserRole, familyUID: String) = operation {
        require(role != UserRole.FAMILY && familyUID.isNotBlank())
        account.revokeFamilyAccess(familyUID)
        refresh(role)
    }

    suspend fun refresh(role: UserRole) {
        val access = account.familyAccess()
        refreshCache.store(access)
        // Owners get only sharedPeople and family only receivedPeople, the other list emptied;
        // only "active" entries remain and blank names show as "—".
        mutable.value = mutable.value.copy(
            sharedPeople = if (role == UserRole.FAMILY) emptyList() else access.grants
                .filter { it.status == "active" }
                .map { FamilyPerson(it.familyUid, it.recipientDisplayName.ifBlank { "—" }, it.status) },
            receivedPeople = if (role != UserRole.FAMILY) emptyList() else access.received
                .filter { it.status == "active" }
                .map { FamilyPerson(it.ownerUid, it.ownerDisplayName.ifBlank { "—" }, it.status) },
            failed = false,
        )
    }

    suspend fun refreshRequest(role: UserRole) = operation { refresh(role) }

    private suspend fun operation(block: suspend () -> Unit) {
        // A second call while one runs returns at once, dropped rather than queued.
        if (!mutex.tryLock()) return
        mutable.value = mutable.value.copy(isBusy = true, failed = false)
        try {
            try {
                block()
            } catch (cause: CancellationException) {
                // Cancellation is rethrown so it propagates, while the finally block still clears
                // isBusy and unlocks.
                throw cause
            } catch (_: Exception) {
                // Failures are reported through the state's error flag.
                mutable.value = mutable.value.copy(failed = true)
            }
        } finally {
            mutable.value = mutable.value.copy(isBusy = false)
            mutex.unlock()
        }
    }
}
