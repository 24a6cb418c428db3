// Stand-in for androidx.credentials (not on the classpath); only the members the app calls.
package androidx.credentials

abstract class CreateCredentialResponse
