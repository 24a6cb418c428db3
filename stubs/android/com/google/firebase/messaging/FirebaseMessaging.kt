// Stand-in for firebase-messaging's FirebaseMessaging (not on the classpath; no Firebase project here). The
// registration token is a random one made once per process; no push is ever delivered.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import java.util.UUID

class FirebaseMessaging private constructor() {
    private val registrationToken = "stub-fcm:" + UUID.randomUUID()

    val token: Task<String>
        get() = Task.of { registrationToken }

    companion object {
        private val shared by lazy { FirebaseMessaging() }

        fun getInstance(): FirebaseMessaging = shared
    }
}
