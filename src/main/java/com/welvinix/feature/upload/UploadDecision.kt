/*
 * Declares the four upload decision values: ADD, KEEP, SAME and REVIEW.
 */
package com.welvinix.feature.upload

enum class UploadDecision { ADD, KEEP, SAME, REVIEW }
