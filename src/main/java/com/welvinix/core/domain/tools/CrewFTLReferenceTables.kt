/*
 * Builds the reference tables for crew flight and duty limits, mostly by passing fixed time bands
 * and their minute values through CrewFTLBasicFDP, CrewFTLPlannedExtension and
 * CrewFTLInflightRest. Every table is computed once, when the object is first initialised, in
 * declaration order. The text rows pair Spanish wording with English wording.
 * requiredHomeLocalNights looks up homeTimeZoneLocalNights by row and column, so that table's
 * layout must stay in step with the method's bands.
 */
package com.welvinix.core.domain.tools

object CrewFTLReferenceTables {
    const val POST_DUTY_REFERENCE = "MO-A 7.1.9 · pp. 7-34–7-36 · R08 RT07"

    /**
     * Every row holds five entries, so the rows form a regular grid, and each row starts with B.
     */
    val acclimatisation = listOf(
        "<4 h" to listOf(FTLAcclimatisation.B, FTLAcclimatisation.D, FTLAcclimatisation.D, FTLAcclimatisation.D, FTLAcclimatisation.D),
        "4–6 h" to listOf(FTLAcclimatisation.B, FTLAcclimatisation.X, FTLAcclimatisation.D, FTLAcclimatisation.D, FTLAcclimatisation.D),
        "7–9 h" to listOf(FTLAcclimatisation.B, FTLAcclimatisation.X, FTLAcclimatisation.X, FTLAcclimatisation.D, FTLAcclimatisation.D),
        "10–12 h" to listOf(FTLAcclimatisation.B, FTLAcclimatisation.X, FTLAcclimatisation.X, FTLAcclimatisation.X, FTLAcclimatisation.D)
    )

    /**
     * Each band's number is its start time in minutes, for example 810 for 13:30. limitMinutes is
     * called with crew counts 2 through 10 and state B, which gives nine values per row. The 05:xx
     * bands come last, not in clock order.
     */
    val basicFDP = listOf(
        "06:00–13:29" to 360, "13:30–13:59" to 810, "14:00–14:29" to 840,
        "14:30–14:59" to 870, "15:00–15:29" to 900, "15:30–15:59" to 930,
        "16:00–16:29" to 960, "16:30–16:59" to 990, "17:00–04:59" to 1_020,
        "05:00–05:14" to 300, "05:15–05:29" to 315, "05:30–05:44" to 330, "05:45–05:59" to 345
    ).map { (time, maximum) ->
        FTLNumericTableRow(time, (2..10).map { crewCount ->
            CrewFTLBasicFDP.limitMinutes(maximum, crewCount, FTLAcclimatisation.B)
        })
    }

    /**
     * The maximum passed is 0, so the row varies only with crew count under state X. Crew counts
     * 2..8 give seven values, two fewer than a basicFDP row.
     */
    val unknownAcclimatisationFDP = FTLNumericTableRow("X", (2..8).map { crewCount ->
        CrewFTLBasicFDP.limitMinutes(0, crewCount, FTLAcclimatisation.X)
    })

    /**
     * The same start-minute convention is used here, for example "19:00–03:59" maps to 1_140. Crew
     * counts 2..5 give four columns per band.
     */
    val plannedExtension = listOf(
        "06:00–06:14" to 360, "06:15–06:29" to 375, "06:30–06:44" to 390,
        "06:45–06:59" to 405, "07:00–13:29" to 420, "13:30–13:59" to 810,
        "14:00–14:29" to 840, "14:30–14:59" to 870, "15:00–15:29" to 900,
        "15:30–15:59" to 930, "16:00–16:29" to 960, "16:30–16:59" to 990,
        "17:00–17:29" to 1_020, "17:30–17:59" to 1_050, "18:00–18:29" to 1_080,
        "18:30–18:59" to 1_110, "19:00–03:59" to 1_140, "04:00–04:14" to 240,
        "04:15–04:29" to 255, "04:30–04:44" to 270, "04:45–04:59" to 285,
        "05:00–05:14" to 300, "05:15–05:29" to 315, "05:30–05:44" to 330,
        "05:45–05:59" to 345
    ).map { (time, maximum) ->
        FTLNumericTableRow(time, (2..5).map { crewCount ->
            CrewFTLPlannedExtension.tableLimitMinutes(maximum, crewCount)
        })
    }

    /**
     * estimatedFDP is the band's upper end in minutes, for example 870 for 14:30. There is one
     * column per FTLRestFacility entry in enum order, so reordering the enum reorders the columns.
     */
    val cabinInflightRest = listOf(
        "≤14:30" to 870, "14:31–15:00" to 900, "15:01–15:30" to 930,
        "15:31–16:00" to 960, "16:01–16:30" to 990, "16:31–17:00" to 1_020,
        "17:01–17:30" to 1_050, "17:31–18:00" to 1_080
    ).map { (time, estimatedFDP) ->
        FTLNumericTableRow(
            time,
            FTLRestFacility.entries.map { facility ->
                CrewFTLInflightRest.cabinMinimumRestMinutes(estimatedFDP, facility)
            }
        )
    }

    /**
     * Builds four fixed combinations of crew count and facility, and passes the same trailing
     * arguments, 0 and 3, to every call.
     */
    val pilotInflightFDP = FTLNumericTableRow(
        "Máximo FDP base",
        listOf(
            3 to FTLRestFacility.CLASS_1,
            3 to FTLRestFacility.CLASS_2,
            4 to FTLRestFacility.CLASS_1,
            4 to FTLRestFacility.CLASS_2
        ).map { (crewCount, facility) ->
            CrewFTLInflightRest.pilotLimitMinutes(crewCount, facility, 0, 3)
        }
    )

    val aircraftRestFacilities = listOf(
        FTLAircraftRestRow("B777", "Crew rest aprobado", FTLRestFacility.CLASS_1, true),
        FTLAircraftRestRow("A330-302 P2F · EC-OTE", "Crew rest aprobado", FTLRestFacility.CLASS_1, true),
        FTLAircraftRestRow("A321", "24C/160Y · 24C/170Y · 80C", FTLRestFacility.CLASS_2, true),
        FTLAircraftRestRow("A330 · EC-NZJ", "20C/255Y", FTLRestFacility.CLASS_2, true)
    )

    /**
     * Rows are difference bands and columns are elapsed-time bands, as read by
     * requiredHomeLocalNights. The values are counts of nights, even though they are read through
     * the minutes field.
     */
    val homeTimeZoneLocalNights = listOf(
        FTLNumericTableRow("4–6 h", listOf(2, 2, 3, 3)),
        FTLNumericTableRow(">6–9 h", listOf(2, 3, 3, 4)),
        FTLNumericTableRow(">9–12 h", listOf(2, 3, 4, 5))
    )

    /**
     * These rows are display-only: no code here computes them from the rules they state.
     */
    val postDutyRest = listOf(
        FTLTextTableRow("En base", "Máximo entre actividad precedente y 12 h", "At home base", "Longer of previous duty and 12 h"),
        FTLTextTableRow("Fuera de base", "Máximo entre actividad precedente y 10 h; 8 h de oportunidad de sueño", "Away from base", "Longer of previous duty and 10 h; 8 h sleep opportunity"),
        FTLTextTableRow("Hotel a más de 30 min", "Añadir dos veces el exceso de traslado sobre 30 min", "Hotel over 30 min away", "Add twice the travel time beyond 30 min"),
        FTLTextTableRow("Descanso en vuelo · destino", "Máximo entre FDP precedente y 14 h", "In-flight rest · destination", "Longer of preceding FDP and 14 h"),
        FTLTextTableRow("Extensión planificada", "+2 h antes y después, o +4 h después", "Planned extension", "+2 h before and after, or +4 h after"),
        FTLTextTableRow("Cruce ≥4 h · fuera de base", "Máximo entre actividad precedente y 14 h", "≥4 h time difference · away", "Longer of previous duty and 14 h"),
        FTLTextTableRow("Recuperación recurrente", "36 h y 2 noches locales; regla de 168 h", "Recurrent recovery", "36 h and 2 local nights; 168 h spacing rule"),
        FTLTextTableRow(
            "Dos días locales", "Dos veces por mes; la primera firma queda sin calcular si esta recuperación corresponde",
            "Two local days", "Twice monthly; no earliest report is shown when this recovery is due"
        ),
        FTLTextTableRow("4 actividades irregulares", "Segundo descanso prolongado: 60 h", "4 disruptive duties", "Second extended recovery: 60 h"),
        FTLTextTableRow("Transición este/oeste", "Al menos 3 noches locales entre rotaciones", "East/west transition", "At least 3 local nights between rotations")
    )

    /**
     * Maps a time-zone difference and the time elapsed since the first report, both in minutes, to
     * the number of local nights required at home base.
     */
    fun requiredHomeLocalNights(
        maximumDifferenceMinutes: Int,
        elapsedSinceFirstReportMinutes: Int
    ): Int? {
        // Returns null when the difference is outside 0..720 (12 h) or the elapsed time is
        // negative.
        if (maximumDifferenceMinutes !in 0..720 || elapsedSinceFirstReportMinutes < 0) return null
        // A difference under 240 minutes (4 h) needs no nights, and no table lookup is done.
        if (maximumDifferenceMinutes < 240) return 0
        // For example, 400 minutes falls in the second band, ">6–9 h", which is row 1.
        val row = when {
            maximumDifferenceMinutes <= 360 -> 0
            maximumDifferenceMinutes <= 540 -> 1
            else -> 2
        }
        // The thresholds 2_880, 4_320 and 5_760 are 48, 72 and 96 hours. For example, 3,000
        // minutes gives column 1.
        val column = when {
            elapsedSinceFirstReportMinutes < 2_880 -> 0
            elapsedSinceFirstReportMinutes < 4_320 -> 1
            elapsedSinceFirstReportMinutes < 5_760 -> 2
            else -> 3
        }
        // Tracing 400 and 3,000: row 1 and column 1 return 3 nights.
        return homeTimeZoneLocalNights[row].minutes[column]
    }
}
