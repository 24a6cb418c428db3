/*
 * Lists ten upload problems; RosterUploadState holds one of them, or null when there is none.
 */
package com.welvinix.feature.upload

enum class UploadProblem { SIGN_IN, INVALID, TOO_LARGE, NEEDS_OCR, PASSWORD, EMPTY, INCOMPLETE, CHANGED, ACCOUNT, FAILED }
