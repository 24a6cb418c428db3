/*
 * Carries a short string code, also used as the message, for identity failures.
 */
package com.welvinix.platform.identity

class IdentityProviderException(val code: String) : Exception(code)
