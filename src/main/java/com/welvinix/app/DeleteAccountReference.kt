/*
 * A suspending no-argument function that forwards to MainState.deleteAccount, so it must be called
 * from a coroutine.
 */
package com.welvinix.app

class DeleteAccountReference(private val receiver: MainState) : suspend () -> Unit {

    override suspend fun invoke() = receiver.deleteAccount()
}
