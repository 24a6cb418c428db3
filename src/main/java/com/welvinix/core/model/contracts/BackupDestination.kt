/*
 * Names the three places where a backup can be stored.
 */
package com.welvinix.core.model.contracts

enum class BackupDestination { ICLOUD, GOOGLE_DRIVE, LOCAL }
