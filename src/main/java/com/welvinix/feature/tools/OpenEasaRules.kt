package com.welvinix.feature.tools

import androidx.compose.ui.platform.UriHandler

/** Opens the EASA Easy Access Rules for Air Operations. */
class OpenEasaRules(private val uriHandler: UriHandler) : () -> Unit {
    override fun invoke() {
        // Each invocation hands this fixed rules page to the platform's URI handler anew.
        uriHandler.openUri("https://www.easa.europa.eu/en/document-library/easy-access-rules/online-publications/easy-access-rules-air-operations")
    }
}
