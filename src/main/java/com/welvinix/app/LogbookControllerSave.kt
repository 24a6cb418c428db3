/*
 * Encodes the open editor and stores it, creating an entry under newID when no ticket is open and
 * saving through the ticket otherwise, then clears the edit state.
 */
package com.welvinix.app

import com.welvinix.core.model.UserRole

internal suspend fun LogbookController.saveLogbook(role: UserRole) {
    require(role != UserRole.FAMILY)
    val editor = requireNotNull(mutableState.value.editor)
    val draft = encode(editor)
    account.withLocalAccount { session ->
        require(session == draftOwner)
        val current = ticket
        if (current == null) {
            repository.create(session, requireNotNull(newID), draft)
        } else {
            repository.save(current, draft, session)
        }
    }
    ticket = null
    newID = null
    draftOwner = null
    mutableState.value = mutableState.value.copy(editor = null)
}
