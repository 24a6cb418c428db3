/*
 * Lists which data a settings deletion request covers.
 */
package com.welvinix.app

enum class SettingsDeletionScope { FLIGHTS_AND_LOGBOOK, DOCUMENTS, ALL_APP_DATA }
