/*
 * Lists three acclimatisation states by single-letter code, with no behaviour.
 */
package com.welvinix.core.domain.tools

enum class FTLAcclimatisation { B, D, X }
