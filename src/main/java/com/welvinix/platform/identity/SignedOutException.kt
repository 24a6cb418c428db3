/*
 * Signals that no session is active, as an IllegalStateException with a fixed Spanish message.
 */
package com.welvinix.platform.identity

class SignedOutException : IllegalStateException("No hay una sesión activa.")
