/*
 * Lists five document types; a file that is not given one gets OTHER.
 */
package com.welvinix.feature.upload

enum class FlightDocumentType { JOURNEY_LOG, TECH_LOG, LOADSHEET, FUEL, OTHER }
