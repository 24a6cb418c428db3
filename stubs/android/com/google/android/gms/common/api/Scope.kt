// Stand-in for play-services-base (com.google.android.gms.common.api; not on the classpath); only the members the app calls.
package com.google.android.gms.common.api

/** An OAuth scope, e.g. https://www.googleapis.com/auth/drive.appdata. */
class Scope(val scopeUri: String)
