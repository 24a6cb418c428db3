/*
 * Turns raw document text into a DetectedPersonalDocument using keyword and date-pattern rules.
 * detect normalizes the text first, and every helper expects that lowercased, whitespace-collapsed
 * and space-padded form. The kind then selects the title and how the class is read. Expiry comes
 * from a date after an expiry label, or else from the latest plausible date that is not labelled
 * as a birth date.
 */
package com.welvinix.feature.documents

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.Locale

/**
 * Rule-based classifier for raw document text. Results are always flagged as needing review.
 */
object DocumentDetector {
    fun detect(rawText: String): DetectedPersonalDocument {
        val text = normalize(rawText)
        val kind = classify(text)
        // The fallback scan runs only when no expiry label is followed by a date that parses.
        val expiryDate = labelledDate(text, expiryLabels) ?: plausibleLatestDate(text)
        return DetectedPersonalDocument(
            kind = kind,
            title = title(kind),
            documentClass = detectClass(text, kind),
            issuedAt = labelledDate(text, issueLabels),
            expiresAt = expiryDate,
            needsReview = true,
        )
    }

    /**
     * The first matching branch wins, so text containing both "medical certificate" and "passport"
     * is classified MEDICAL.
     */
    private fun classify(text: String): PersonalDocumentKind = when {
        text.containsAny("medical certificate", "certificado medico", "certificado médico") -> PersonalDocumentKind.MEDICAL
        text.containsAny("passport", "pasaporte") -> PersonalDocumentKind.PASSPORT
        text.containsAny("national identity", "documento nacional de identidad", " dni ") -> PersonalDocumentKind.NATIONAL_ID
        text.containsAny(" visa ", "visado") -> PersonalDocumentKind.VISA
        text.containsAny("revalidation", "revalidacion", "revalidación") -> PersonalDocumentKind.REVALIDATION
        // Word boundaries stop "tri" from matching inside longer words such as "trip".
        text.contains(Regex("\\b(tri|tre|sfi|sfe)\\b")) -> PersonalDocumentKind.TRI_TRE_SFI_SFE
        text.containsAny("flight crew licence", "flight crew license", "licencia de piloto", "pilot licence", "pilot license") -> PersonalDocumentKind.PILOT_LICENSE
        else -> PersonalDocumentKind.OTHER
    }

    /**
     * Labels are tried in list order, and each occurrence of a label in turn. Only the first date
     * token inside a window is parsed, and the first date that parses is returned.
     */
    private fun labelledDate(text: String, labels: List<String>): LocalDate? {
        labels.forEach { label ->
            var index = text.indexOf(label)
            while (index >= 0) {
                // Each window is the label plus up to 90 following characters, capped at the end
                // of the text.
                val window = text.substring(index, minOf(text.length, index + label.length + 90))
                dateToken.find(window)?.value?.let(::parseDate)?.let { return it }
                index = text.indexOf(label, startIndex = index + label.length)
            }
        }
        return null
    }

    /** Fallback: the latest date within a plausible range around today, skipping dates labelled as birth dates. */
    private fun plausibleLatestDate(text: String): LocalDate? {
        // Only dates found after a birth label are excluded. An unlabelled birth date can still be
        // picked if it falls in range.
        val excluded = birthLabels.mapNotNull { labelledDate(text, listOf(it)) }.toSet()
        val today = LocalDate.now()
        return dateToken.findAll(text)
            .mapNotNull { parseDate(it.value) }
            .filterNot { it in excluded }
            .filter { !it.isBefore(today.minusYears(1)) && !it.isAfter(today.plusYears(15)) }
            .maxOrNull()
    }

    internal fun parseDate(value: String): LocalDate? {
        val normalized = value.replace('.', '/').replace('-', '/')
        // A four-digit first field means year-first; otherwise the day comes first. For example,
        // "07.03.25" becomes "07/03/25", fails "d/M/uuuu", and parses with "d/M/uu" as 7 March
        // 2025.
        val patterns = if (normalized.substringBefore('/').length == 4) listOf("uuuu/M/d") else listOf("d/M/uuuu", "d/M/uu")
        return patterns.firstNotNullOfOrNull { pattern ->
            try {
                LocalDate.parse(normalized, DateTimeFormatter.ofPattern(pattern).withLocale(Locale.ROOT))
            } catch (_: DateTimeParseException) {
                // A failed pattern yields null, so the next pattern is tried; if all fail, the
                // result is null.
                null
            }
        }
    }

    private fun detectClass(text: String, kind: PersonalDocumentKind): String = when (kind) {
        // Each alternative has its own group, and the unmatched one is empty. drop(1) skips the
        // whole match, so "clase 2" gives "Class 2".
        PersonalDocumentKind.MEDICAL -> Regex("\\bclass\\s*([12])\\b|\\bclase\\s*([12])\\b").find(text)
            ?.groupValues?.drop(1)?.firstOrNull { it.isNotBlank() }?.let { "Class $it" }.orEmpty()
        PersonalDocumentKind.TRI_TRE_SFI_SFE -> Regex("\\b(TRI|TRE|SFI|SFE)\\b", RegexOption.IGNORE_CASE).find(text)
            ?.value?.uppercase(Locale.ROOT).orEmpty()
        else -> ""
    }

    /**
     * The padding spaces let keywords such as " dni " match at the very start or end of the text.
     */
    private fun normalize(value: String): String = " ${value.lowercase(Locale.ROOT).replace(Regex("\\s+"), " ")} "

    private fun String.containsAny(vararg values: String): Boolean = values.any { contains(it) }

    private fun title(kind: PersonalDocumentKind): String = when (kind) {
        PersonalDocumentKind.MEDICAL -> "Certificado médico"
        PersonalDocumentKind.TRI_TRE_SFI_SFE -> "Habilitación de instructor/examinador"
        PersonalDocumentKind.PILOT_LICENSE -> "Licencia de piloto"
        PersonalDocumentKind.REVALIDATION -> "Certificado de revalidación"
        PersonalDocumentKind.PASSPORT -> "Pasaporte"
        PersonalDocumentKind.VISA -> "Visado"
        PersonalDocumentKind.NATIONAL_ID -> "Documento de identidad"
        PersonalDocumentKind.OTHER -> "Documento"
    }

    /**
     * Labels are lowercase to match the normalized text, and list order sets search priority.
     */
    private val expiryLabels = listOf("date of expiry", "expiry date", "expires", "valid until", "valid to", "caducidad", "vence", "valido hasta", "válido hasta", "expiracion", "expiración")
    private val issueLabels = listOf("date of issue", "issue date", "issued", "fecha de emision", "fecha de emisión", "expedido", "expedicion", "expedición")
    private val birthLabels = listOf("date of birth", "birth", "fecha de nacimiento", "nacimiento", "dob")
    /**
     * The lookarounds stop a date from being cut out of a longer run of digits.
     */
    private val dateToken = Regex("(?<!\\d)(\\d{1,2}[./-]\\d{1,2}[./-]\\d{2,4}|\\d{4}[./-]\\d{1,2}[./-]\\d{1,2})(?!\\d)")
}
