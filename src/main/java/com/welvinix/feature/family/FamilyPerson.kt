/*
 * Immutable person record with uid, name and status as plain strings.
 */
package com.welvinix.feature.family

data class FamilyPerson(val uid: String, val name: String, val status: String)
