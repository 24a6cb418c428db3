// Stand-in for androidx.credentials (not on the classpath); only the members the app calls.
package androidx.credentials

import android.os.Bundle

abstract class Credential(val type: String, val data: Bundle)
