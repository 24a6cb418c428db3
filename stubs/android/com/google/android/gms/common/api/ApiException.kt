// Stand-in for play-services-base (com.google.android.gms.common.api; not on the classpath); only the members the app calls.
package com.google.android.gms.common.api

class ApiException(val statusCode: Int) : Exception("$statusCode: ")
