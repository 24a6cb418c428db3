/*
 * Records the account as draft owner, then opens that record's edit ticket.
 */
package com.welvinix.app

import com.welvinix.core.data.logbook.LogbookEditTicket

internal suspend fun LogbookController.openedTicket(accountKey: String, recordID: String): LogbookEditTicket {
    draftOwner = accountKey
    return repository.open(accountKey, recordID)
}
