// Stand-in for androidx.credentials (not on the classpath); only the members the app calls.
package androidx.credentials

import android.os.Bundle

open class CustomCredential(type: String, data: Bundle) : Credential(type, data)
