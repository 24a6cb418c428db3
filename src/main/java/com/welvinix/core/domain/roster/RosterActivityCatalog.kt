/*
 * Maps free-form roster activity codes and written descriptions to canonical codes and
 * RosterActivitySemantic categories. Codes are trimmed, upper-cased, reduced to their first
 * whitespace-separated token and checked against fixed code sets in a set order, so a code found
 * in two sets takes the first match. Written descriptions are matched by keyword after accent
 * removal and yield a code that semantic then classifies.
 */
package com.welvinix.core.domain.roster

import java.text.Normalizer
import java.util.Locale

object RosterActivityCatalog {
    private val standby = setOf("IMA", "IMAG", "STBY", "STANDBY", "SBY")
    private val reserve = setOf("RES", "RSV")
    private val off = setOf(
        "DDD", "DES", "LAD", "LBP", "LCA", "LIB", "LNA",
        "LPD", "LRE", "LRS", "VAC", "CAN"
    )
    private val training = setOf(
        "BRF", "CAD", "CAV", "CCD", "CCL", "CHI",
        "CIN", "CJC", "CRF", "CRH", "CRI", "CRM", "CRT",
        "CUR", "CVB", "GRT", "INS", "MER", "REI", "RIN",
        "SIN", "SMR", "TRAINING"
    )
    private val simulator = setOf("SIM", "SIMULATOR")
    private val absence = setOf(
        "ACC", "BAJ", "EMB", "ENF", "EXC", "IND", "JUS",
        "MAT", "PBD", "PEF", "PIP", "PPA", "RET", "RLA",
        "SSU", "SUS"
    )
    private val administrative = setOf(
        "ALT", "CIM", "FIT", "OFI", "RCP", "RDJ",
        "REB", "REU", "RT"
    )

    /**
     * Keeps only the first token and turns any token starting with VAC into VAC, e.g. " vacation 2
     * " becomes "VACATION" and then "VAC"; blank input gives an empty string.
     */
    fun canonicalCode(value: String): String {
        val normalized = value.trim().uppercase(Locale.ROOT)
        val firstToken = normalized.split(Regex("\\s+")).firstOrNull().orEmpty()

        return if (firstToken.startsWith("VAC")) "VAC" else firstToken
    }

    /**
     * Checks both the whole normalized string and its canonical first token, so "SBY 1" is STANDBY
     * through the token, while the flight pattern must match the whole string and rejects "IB
     * 1234".
     */
    fun semantic(value: String): RosterActivitySemantic {
        val normalized = value.trim().uppercase(Locale.ROOT)
        val canonical = canonicalCode(normalized)

        return when {
            // One of the listed prefixes followed by optional zeros and one to four digits, e.g.
            // "IB0034" or "FR123".
            normalized.matches(
                Regex("^(IBE|AEA|VLG|RYR|EZY|IB|UX|VY|FR|U2)0*\\d{1,4}$")
            ) -> RosterActivitySemantic.FLIGHT
            normalized in standby || canonical in standby -> RosterActivitySemantic.STANDBY
            normalized in reserve || canonical in reserve -> RosterActivitySemantic.RESERVE
            // TTE and HTL need an exact whole-string match, unlike the set lookups.
            normalized == "TTE" -> RosterActivitySemantic.GROUND_TRANSPORT
            normalized == "HTL" -> RosterActivitySemantic.HOTEL
            normalized in off || canonical in off -> RosterActivitySemantic.OFF
            normalized in simulator || canonical in simulator -> RosterActivitySemantic.SIMULATOR
            normalized in training || canonical in training -> RosterActivitySemantic.TRAINING
            normalized in absence || canonical in absence -> RosterActivitySemantic.ABSENCE
            normalized in administrative || canonical in administrative -> RosterActivitySemantic.ADMINISTRATIVE
            else -> RosterActivitySemantic.UNKNOWN
        }
    }

    fun isKnownCode(value: String): Boolean {
        return semantic(value) != RosterActivitySemantic.UNKNOWN
    }

    /**
     * Returns the code for the first keyword group found anywhere in the text, or null; vacation
     * words come first, so "holiday hotel" gives VAC.
     */
    fun codeForWrittenDescription(value: String): String? {
        // Strip combining diacritical marks so accented descriptions match plain keywords
        val normalized = Normalizer.normalize(value, Normalizer.Form.NFD)
            .replace("[\\u0300-\\u036f]".toRegex(), "")
            .uppercase(Locale.ROOT)

        return when {
            listOf(
                "ANNUAL LEAVE",
                "VACATION",
                "VACATIONS",
                "VACACION",
                "VACACIONES",
                "HOLIDAY",
                "HOLIDAYS"
            ).any { normalized.contains(it) } -> "VAC"
            listOf("DIA LIBRE", "FREE DAY", "DAY OFF").any { normalized.contains(it) } -> "LIB"
            normalized.contains("RESERVA") || normalized.contains("RESERVE") -> "RES"
            normalized.contains("IMAGINARIA") || normalized.contains("ON STANDBY") -> "IMA"
            normalized.contains("PERNOCTA") || normalized.contains("HOTEL") -> "HTL"
            normalized.contains("SIMULADOR") || normalized.contains("SIMULATOR") -> "SIM"
            else -> null
        }
    }
}
