/*
 * Holds one document file by URI and name; its type defaults to OTHER.
 */
package com.welvinix.feature.upload

data class FlightDocumentFile(
    val uri: String,
    val name: String,
    val type: FlightDocumentType = FlightDocumentType.OTHER,
)
