/*
 * Invalid-input exception that carries a RestInputError and uses its name as the message.
 */
package com.welvinix.core.domain.tools

class RestCalculationException(val reason: RestInputError) : IllegalArgumentException(reason.name)
