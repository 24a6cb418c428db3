/*
 * Turns the plain text of a paginated roster into a RosterParseResult. parse normalizes the text,
 * takes the schedule section and the modification section, and reads header metadata from the
 * whole text. It then collects row candidates both from rows written on one line and from text
 * split column by column. Each candidate becomes an item, a diagnostic or nothing, and touching
 * off periods are merged at the end. All clock times are read as UTC, and the object holds no
 * mutable state.
 */
package com.welvinix.core.domain.roster

import java.security.MessageDigest
import java.text.Normalizer
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneOffset

/**
 * Hex-encodes each digest byte as two lowercase characters, giving 64 characters; callers truncate
 * it for record IDs.
 */
internal fun sha256(value: String): String = MessageDigest.getInstance("SHA-256")
    .digest(value.toByteArray(Charsets.UTF_8))
    .joinToString("") { "%02x".format(it) }

object RosterTextParser {
    const val PARSER_VERSION = "android-roster-v2-page-spanning-rows"

    /**
     * Group 1 is the start date and group 2 the end date, each day, month and four-digit year with
     * / . or - separators, optionally joined by a dash, A or TO. Groups 3 and 4 are
     * two-to-four-letter station codes, group 5 is the activity word, possibly followed by EXT,
     * and group 6 is whatever is left. IGNORE_CASE lets lowercase text match, which is why callers
     * uppercase the groups.
     */
    private val rowRegex = Regex(
        pattern = """^(\d{1,2}[/.\-]\d{1,2}[/.\-]\d{4})\s+(?:(?:-|–|—|A|TO)\s+)?(\d{1,2}[/.\-]\d{1,2}[/.\-]\d{4})\s+([A-Z]{2,4})\s+([A-Z]{2,4})\s+(FLIGHT|POSITIONING|DAY|SIMULATOR|TRAINING|STANDBY|[A-ZÁÉÍÓÚÑ]{2,16}(?:\s+EXT)?)\s*(.*)$""",
        option = RegexOption.IGNORE_CASE,
    )
    private val timeRegex = Regex(
        "",
        RegexOption.IGNORE_CASE,
    )
    private val dateRegex = Regex("")
    private val functionRegex = Regex("", RegexOption.IGNORE_CASE)

    /**
     * Candidates are handled in discovery order; putIfAbsent keeps the first item for a source
     * record ID and reports every later one as DUPLICATE_ROW, using that row's ordinal.
     */
    fun parse(rawText: String): RosterParseResult {
        // NFKC folds compatibility characters such as full-width letters or non-breaking spaces
        // into plain forms before any regex runs, and all three line-ending styles become \n.
        val text = Normalizer.normalize(rawText, Normalizer.Form.NFKC)
            .replace("\r\n", "\n")
            .replace('\r', '\n')
        // Blank lines are dropped here, so every index used later points at a non-empty line.
        val lines = text.lineSequence()
            .map(::cleanSpace)
            .filter(String::isNotEmpty)
            .toList()
        val scheduleOnly = scheduleLines(lines)
        // Metadata reads the whole text, not just the schedule lines, because header fields come
        // before the schedule heading.
        val metadata = metadata(text, modificationLines(lines))
        val candidates = rowCandidates(scheduleOnly)
        val diagnostics = mutableListOf<RosterParseDiagnostic>()
        val bySource = linkedMapOf<String, RosterParsedItem>()

        for (candidate in candidates) {
            when (val outcome = makeItem(candidate)) {
                is ParseOutcome.Failure -> diagnostics.add(
                    RosterParseDiagnostic(
                        rowOrdinal = candidate.ordinal,
                        code = outcome.code,
                    ),
                )
                // Rows that makeItem deliberately skips leave no diagnostic.
                ParseOutcome.Empty -> Unit
                is ParseOutcome.Success -> if (bySource.putIfAbsent(outcome.item.sourceRecordID, outcome.item) != null) {
                    diagnostics.add(
                        RosterParseDiagnostic(
                            rowOrdinal = candidate.ordinal,
                            code = RosterParseDiagnosticCode.DUPLICATE_ROW,
                        ),
                    )
                }
            }
        }
        return RosterParseResult(
            metadata = metadata,
            items = normalizeContinuousOffPeriods(bySource.values.toList()),
            diagnostics = diagnostics,
        )
    }

    fun filenameContainsDateRange(value: String): Boolean {
        val normalized = value.lowercase().replace(Regex(""), "")
        return Regex("")
            .containsMatchIn(normalized) ||
            Regex("")
                .containsMatchIn(normalized)
    }

    /**
     * Takes the lines after the first line that is exactly "Schedule" (any case), or failing that
     * after "New activities", or else all lines; the heading itself is dropped.
     */
    private fun scheduleLines(lines: List<String>): List<String> {
        val start = lines.indexOfFirst { it.equals("Schedule", ignoreCase = true) }
        if (start >= 0) return lines.drop(start + 1)
        val modification = lines.indexOfFirst { it.equals("New activities", ignoreCase = true) }
        return if (modification >= 0) lines.drop(modification + 1) else lines
    }

    /**
     * Returns the lines between a whole-line "Modification" or "Modifications" heading and the
     * next "New activities" or "Schedule" line, or the end. Example: [Modifications, a, b,
     * Schedule, c] gives [a, b]. With no heading the result is empty.
     */
    private fun modificationLines(lines: List<String>): List<String> {
        val start = lines.indexOfFirst { it.matches(Regex("""Modifications?""", RegexOption.IGNORE_CASE)) }
        if (start < 0) return emptyList()
        // The search starts after the heading, so the heading cannot end its own section.
        val end = ((start + 1) until lines.size).firstOrNull {
            lines[it].matches(Regex("""(?:New activities|Schedule)""", RegexOption.IGNORE_CASE))
        } ?: lines.size
        return lines.subList(start + 1, end)
    }

    /**
     * The header regexes run on the cleanSpace form of the whole text. A field whose pattern finds
     * nothing comes back null.
     */
    private fun metadata(text: String, modifications: List<String>): RosterDocumentMetadata {
        val flat = cleanSpace(text)
        val dateRange = Regex(
            "",
            RegexOption.IGNORE_CASE,
        ).find(flat)
        val creationText = Regex(
            "",
            RegexOption.IGNORE_CASE,
        ).find(flat)?.groupValues?.getOrNull(1).orEmpty()
        val creationDate = naturalDate(creationText)
        val creationTime = Regex("").find(creationText)?.groupValues?.get(1)?.clock()
        // The creation date is read as UTC, at midnight when no time was found; with no date,
        // sentAt is null.
        val creationInstant: Instant? = creationDate?.atTime(creationTime ?: LocalTime.MIDNIGHT)?.toInstant(ZoneOffset.UTC)
        val start = dateRange?.groupValues?.getOrNull(1)?.date()
        val end = dateRange?.groupValues?.getOrNull(2)?.date()
        // This flag looks for the word anywhere in the text, at its start or after whitespace, so
        // it can be true even when modificationLines found no whole-line heading.
        val modificationPresent = text.contains(Regex("""(?:^|\s)Modifications?\b""", RegexOption.IGNORE_CASE))
        // Every date match in the modification section is parsed; unparseable ones are dropped and
        // repeats collapse.
        val modificationDates = modifications
            .flatMap { line -> dateRegex.findAll(line).mapNotNull { it.value.date() }.toList() }
            .toSet()
        // The lazy group takes the shortest text of 2 to 160 characters between the Name and
        // Category labels, then title-cases it.
        val name = Regex("""\bName\s+(.{2,160}?)\s+Category\b""", RegexOption.IGNORE_CASE)
            .find(flat)?.groupValues?.getOrNull(1)?.titleCase()
        val category = Regex("""\bCategory\s+([A-Z0-9/+\-]{2,16})\b""", RegexOption.IGNORE_CASE)
            .find(flat)?.groupValues?.getOrNull(1)?.uppercase()
        val employee = Regex("", RegexOption.IGNORE_CASE)
            .find(flat)?.groupValues?.getOrNull(1)?.uppercase()
        return RosterDocumentMetadata(
            sentAt = creationInstant,
            periodStart = start,
            periodEndInclusive = end,
            hasModifications = modificationPresent,
            modificationDates = modificationDates,
            crewName = name,
            category = category,
            baseIATA = employee,
        )
    }

    // A row may wrap across lines (and page breaks); its clock line is looked up in the lines that follow it.
    private fun rowCandidates(lines: List<String>): List<RowCandidate> {
        val candidates = mutableListOf<RowCandidate>()
        for (index in lines.indices) {
            val main = rowRegex.matchEntire(lines[index]) ?: continue
            // Looks ahead at most 14 lines, stopping at the next row or at a section boundary.
            // Page-number, START and END lines do not stop the search, so a clock line pushed onto
            // the next page is still found.
            val following = ((index + 1)..minOf(index + 14, lines.lastIndex))
                .takeWhile { cursor ->
                    !rowRegex.matches(lines[cursor]) &&
                        !(isBoundary(lines[cursor]) && !isPageFurniture(lines[cursor]))
                }
            val timeIndex = following.firstOrNull { timeRegex.matches(lines[it]) }
            // Ordinals count candidates in discovery order, one-line rows first and then
            // column-major ones, and diagnostics report them.
            val ordinal = candidates.size
            if (timeIndex != null) {
                val time = requireNotNull(timeRegex.matchEntire(lines[timeIndex]))
                val continuation = mutableListOf<String>()
                // Up to 10 lines after the clock line are appended to the row's text, stopping at
                // a row, at any boundary line including page furniture, or at a line that starts
                // with a date.
                for (cursor in (timeIndex + 1)..minOf(timeIndex + 10, lines.lastIndex)) {
                    val line = lines[cursor]
                    if (rowRegex.matches(line) || isBoundary(line)) break
                    if (dateRegex.find(line)?.range?.first == 0) break
                    continuation.add(line)
                }
                candidates.add(
                    RowCandidate(
                        ordinal = ordinal,
                        startDate = main.groupValues[1],
                        startClock = time.groupValues[1].replace('.', ':'),
                        endDate = main.groupValues[2],
                        endClock = time.groupValues[2].replace('.', ':'),
                        departure = main.groupValues[3].uppercase(),
                        arrival = main.groupValues[4].uppercase(),
                        activity = main.groupValues[5].uppercase(),
                        rest = cleanSpace(
                            (listOf(main.groupValues[6], time.groupValues[3]) + continuation).joinToString(" "),
                        ),
                    ),
                )
            } else {
                // Without a clock line the row is still kept, with blank clocks and its columns
                // not uppercased, so makeItem decides its outcome. canonicalSource uppercases, so
                // case does not affect deduplication.
                candidates.add(
                    RowCandidate(
                        ordinal = ordinal,
                        startDate = main.groupValues[1],
                        startClock = "",
                        endDate = main.groupValues[2],
                        endClock = "",
                        departure = main.groupValues[3],
                        arrival = main.groupValues[4],
                        activity = main.groupValues[5],
                        rest = main.groupValues[6],
                    ),
                )
            }
        }
        // Column-major ordinals continue from the one-line count, so the two passes never share an
        // ordinal.
        candidates.addAll(columnMajorCandidates(lines, candidates.size))
        // Keeps the first candidate per canonical source, so a row found by both passes with
        // identical fields stays once, as the one-line version. The ordinals that remain can then
        // have gaps.
        return candidates.distinctBy(RowCandidate::canonicalSource)
    }

    // Handles text extracted column by column: start date, start clock, end date, end clock, then the rest of the row.
    private fun columnMajorCandidates(
        lines: List<String>,
        firstOrdinal: Int,
    ): List<RowCandidate> {
        val all = mutableListOf<RowCandidate>()
        var cursor = 0
        // Each attempt needs five lines: start date, start clock, end date, end clock, and a line
        // starting with the stations and activity.
        while (cursor + 4 < lines.size) {
            val startDate = lines[cursor].date()
            val startClock = lines[cursor + 1].extractSingleClock()
            val endDate = lines[cursor + 2].date()
            val endClock = lines[cursor + 3].extractSingleClock()
            // On any mismatch the window slides forward by a single line, so a row that starts
            // mid-sequence is still found.
            if (startDate == null || startClock == null || endDate == null || endClock == null) {
                cursor += 1
                continue
            }
            // Rebuilding a one-line row lets rowRegex validate the stations and activity exactly
            // as the one-line pass does.
            val match = rowRegex.matchEntire("${lines[cursor]} ${lines[cursor + 2]} ${lines[cursor + 4]}")
            if (match == null) {
                cursor += 1
                continue
            }
            val ordinal = firstOrdinal + all.size
            // LocalTime.toString gives HH:mm, plus :ss only when seconds are non-zero; take(5)
            // keeps HH:mm, so 08:05:30 becomes "08:05".
            val endClockText = endClock.toString().take(5)
            val startClockText = startClock.toString().take(5)
            all.add(
                RowCandidate(
                    ordinal = ordinal,
                    startDate = match.groupValues[1],
                    startClock = startClockText,
                    endDate = match.groupValues[2],
                    endClock = endClockText,
                    departure = match.groupValues[3].uppercase(),
                    arrival = match.groupValues[4].uppercase(),
                    activity = match.groupValues[5].uppercase(),
                    rest = match.groupValues[6],
                ),
            )
            // A matched row uses up all five lines.
            cursor += 5
        }
        return all
    }

    /**
     * Checks run in a fixed order: dates, clocks, route, interval, then margins. The first failure
     * decides the diagnostic code.
     */
    private fun makeItem(row: RowCandidate): ParseOutcome {
        val startDate = row.startDate.date()
            ?: return ParseOutcome.Failure(RosterParseDiagnosticCode.INVALID_DATE)
        val endDate = row.endDate.date()
            ?: return ParseOutcome.Failure(RosterParseDiagnosticCode.INVALID_DATE)
        val startTime = row.startClock.clock()
            ?: return ParseOutcome.Failure(RosterParseDiagnosticCode.INVALID_CLOCK)
        val endTime = row.endClock.clock()
            ?: return ParseOutcome.Failure(RosterParseDiagnosticCode.INVALID_CLOCK)
        if (!row.departure.matches(Regex("")) || !row.arrival.matches(Regex(""))) {
            return ParseOutcome.Failure(RosterParseDiagnosticCode.INVALID_ROUTE)
        }

        val start = LocalDateTime.of(startDate, startTime).toInstant(ZoneOffset.UTC)
        val end = LocalDateTime.of(endDate, endTime).toInstant(ZoneOffset.UTC)
        // Rejects a zero or negative length and spans over 15 days, which is 1,296,000 seconds.
        // Example: a row from 10:00 to 10:00 on the same day fails.
        if (start >= end || end.epochSecond - start.epochSecond > 15 * 24 * 60 * 60) {
            return ParseOutcome.Failure(RosterParseDiagnosticCode.INVALID_INTERVAL)
        }

        val activity = row.activity.uppercase()
        val detail = removeLeakedColumns(cleanSpace(row.rest))
        val code = activityCode(activity, detail)
        // A DAY row that yields no code is skipped without a diagnostic.
        if (activity == "DAY" && code.isBlank()) return ParseOutcome.Empty

        val kind = when (activity) {
            "FLIGHT" -> RosterParsedKind.FLIGHT
            "POSITIONING" -> RosterParsedKind.POSITIONING
            else -> RosterParsedKind.ACTIVITY
        }
        val semantic = when (kind) {
            RosterParsedKind.FLIGHT -> RosterActivitySemantic.FLIGHT
            RosterParsedKind.POSITIONING -> {
                if (code == "") RosterActivitySemantic.GROUND_TRANSPORT else RosterActivitySemantic.FLIGHT
            }
            // The STANDBY, SIMULATOR and TRAINING keywords decide the semantic directly; any other
            // activity word is classified by its code through RosterActivityCatalog.
            RosterParsedKind.ACTIVITY -> when (activity) {
                "STANDBY" -> RosterActivitySemantic.STANDBY
                "SIMULATOR" -> RosterActivitySemantic.SIMULATOR
                "TRAINING" -> RosterActivitySemantic.TRAINING
                else -> RosterActivityCatalog.semantic(code)
            }
        }

        // Only flights and positionings are narrowed: the start moves later by the first margin
        // and the end earlier by the second. Example: 10:00–14:00 with margins of 60 and 30
        // minutes becomes 11:00–13:30.
        val margins = if (kind == RosterParsedKind.ACTIVITY) null else dutyMargins(detail)
        val adjustedStart = if (margins == null) start else start.plusSeconds(margins.first.toLong() * 60)
        val adjustedEnd = if (margins == null) end else end.minusSeconds(margins.second.toLong() * 60)
        // Margins that use up the whole block are reported as an invalid interval.
        if (adjustedStart >= adjustedEnd) return ParseOutcome.Failure(RosterParseDiagnosticCode.INVALID_INTERVAL)

        val crew = crewDetails(detail)
        // Every local date from the start date to the end date inclusive, taken before margins are
        // applied. A row from day D to day D+2 gives three dates.
        val operationalDates = generateSequence(startDate) { current ->
            current.plusDays(1).takeIf { it <= endDate }
        }.toSet()
        // The ID is the first 24 hex characters of the canonical source's hash, so the same row
        // text gets the same ID in every parse.
        val sourceRecord = "roster-" + sha256(row.canonicalSource()).take(24)
        val finalKind = if (code == "") RosterParsedKind.ACTIVITY else kind
        return ParseOutcome.Success(
            RosterParsedItem(
                sourceRecordID = sourceRecord,
                kind = finalKind,
                semantic = semantic,
                startUTC = adjustedStart,
                endUTC = adjustedEnd,
                operationalDates = operationalDates,
                code = code,
                title = title(semantic, code),
                detail = detail,
                departureIATA = row.departure,
                arrivalIATA = row.arrival,
                flightFunction = crew.first,
                crew = crew.second,
            ),
        )
    }

    // Consecutive off items that touch (gap of at most a minute) are merged into one period.
    private fun normalizeContinuousOffPeriods(items: List<RosterParsedItem>): List<RosterParsedItem> {
        // Sorting by start and then ID makes the merge order deterministic when two items share a
        // start.
        val sorted = items.sortedWith(compareBy(RosterParsedItem::startUTC, RosterParsedItem::sourceRecordID))
        val result = mutableListOf<RosterParsedItem>()
        for (item in sorted) {
            val previous = result.lastOrNull()
            // Merging needs two OFF items with the same code and stations, where the next item
            // starts 0 to 60 seconds after the previous one ends. Example: an end at 00:00 with a
            // start at 00:01 merges, a start at 00:02 does not, and overlapping items never merge.
            val canMerge = previous != null &&
                previous.semantic == RosterActivitySemantic.OFF &&
                item.semantic == RosterActivitySemantic.OFF &&
                previous.code == item.code &&
                previous.departureIATA == item.departureIATA &&
                previous.arrivalIATA == item.arrivalIATA &&
                item.startUTC.epochSecond - previous.endUTC.epochSecond in 0L..60L
            if (canMerge) {
                // The merged item replaces the last result, so a third touching item can extend it
                // again. Its ID hashes both IDs and differs from each of them; dates are unioned,
                // details joined, and crew kept in first-seen order without repeats.
                result[result.lastIndex] = previous.copy(
                    sourceRecordID = "roster-" + sha256(previous.sourceRecordID + item.sourceRecordID).take(24),
                    endUTC = item.endUTC,
                    operationalDates = previous.operationalDates + item.operationalDates,
                    detail = cleanSpace(previous.detail + " " + item.detail),
                    crew = (previous.crew + item.crew).distinct(),
                )
            } else {
                result.add(item)
            }
        }
        return result
    }

    /**
     * Lookup order: a catalog match on the written description, then the first token the catalog
     * knows, then a fallback chosen by activity word. Example fallbacks: SIMULATOR gives "SIM" and
     * STANDBY gives "STBY".
     */
    private fun activityCode(activity: String, rest: String): String {
        RosterActivityCatalog.codeForWrittenDescription("$activity $rest")?.let { return it }
        val tokens = normalizedCodeTokens(rest)
        if (tokens.contains("")) return ""
        tokens.firstOrNull(RosterActivityCatalog::isKnownCode)?.let {
            // If the catalog knows a token but has no canonical form for it, the activity fallback
            // below is used instead.
            RosterActivityCatalog.canonicalCode(it)?.let { return it }
        }
        return when (activity) {
            "FLIGHT", "POSITIONING" -> tokens.firstOrNull {
                it.matches(Regex(""))
            } ?: tokens.firstOrNull().orEmpty()
            "DAY" -> tokens.firstOrNull { it !in setOf("DUTY", "ACTIVITY", "DAY") }.orEmpty()
            "SIMULATOR" -> "SIM"
            "TRAINING" -> "TRAINING"
            "STANDBY" -> "STBY"
            else -> RosterActivityCatalog.canonicalCode(activity)
        }
    }

    /**
     * Tokens are uppercased and then stripped at both ends of anything other than letters, digits
     * and '-'; inner punctuation stays. Example: "(AB-12)." becomes "AB-12".
     */
    private fun normalizedCodeTokens(value: String): List<String> =
        value.uppercase().split(Regex("")).map { token ->
            var candidate = token
            var start = 0
            var end = candidate.lastIndex
            while (start <= end && !(candidate[start].isLetterOrDigit() || candidate[start] == '-')) start += 1
            while (end >= start && !(candidate[end].isLetterOrDigit() || candidate[end] == '-')) end -= 1
            // When every character is stripped, start ends past end, so the substring is empty.
            candidate = candidate.substring(start, end + 1)
            candidate
        }.filter { it.matches(Regex("")) || it.matches(Regex("")) }

    // Minutes before and after the block times; ignored when either exceeds six hours.
    private fun dutyMargins(value: String): Pair<Int, Int>? {
        val match = Regex("").find(value) ?: return null
        // Each margin is hours times 60 plus minutes; 1 and 30 give 90.
        val before = match.groupValues[1].toInt() * 60 + match.groupValues[2].toInt()
        val after = match.groupValues[3].toInt() * 60 + match.groupValues[4].toInt()
        // 360 minutes is six hours. Example: margins of 01:30 and 07:00 give null, so the times
        // are left unchanged.
        return if (before <= 360 && after <= 360) before to after else null
    }

    /**
     * Returns the function group uppercased and the crew names taken from the text after it; with
     * no function match, it returns null and an empty list.
     */
    private fun crewDetails(value: String): Pair<String?, List<String>> {
        val role = functionRegex.find(value)
            ?: return null to emptyList()
        val names = role.groupValues[2]
            .split(Regex(""))
            .map { cleanSpace(it.replace(Regex(""), " ")) }
            .filter {
                // Drops empty pieces and pieces that are exactly a column label such as CREW,
                // DELETED, START, END or UTC, in any case.
                it.isNotEmpty() &&
                    !it.matches(Regex("""(?:CREW|OBSERVATIONS?|NON CONTACTABLE|DELETED|START|END|UTC)""", RegexOption.IGNORE_CASE))
            }
            .distinct()
        return role.groupValues[1].uppercase() to names
    }

    /**
     * Cuts the detail at the earliest leak match found after the function marker. Example: with
     * the marker at 10 and a leak at offset 25 after it, the first 35 characters are kept.
     */
    private fun removeLeakedColumns(value: String): String {
        val role = functionRegex.find(value) ?: return value
        val afterRole = value.substring(role.range.first)
        val leakPattern = listOf(
            Regex(""),
            Regex(""),
        )
        // Offset 0 is ignored so a pattern matching at the marker itself cannot cut the text right
        // there.
        val leakIndex = leakPattern.mapNotNull { it.find(afterRole)?.range?.first }
            .filter { it > 0 }
            .minOrNull()
        return if (leakIndex == null) value else cleanSpace(value.substring(0, role.range.first + leakIndex))
    }

    /**
     * Spanish display titles by semantic; flights append their code, and UNKNOWN shows the code or
     * "Sin clasificar".
     */
    private fun title(semantic: RosterActivitySemantic, code: String): String =
        when (semantic) {
            RosterActivitySemantic.FLIGHT -> if (code.isBlank()) "Vuelo" else "Vuelo $code"
            RosterActivitySemantic.STANDBY -> "Imaginaria"
            RosterActivitySemantic.RESERVE -> "Reserva"
            RosterActivitySemantic.TRAINING -> "Curso / formación"
            RosterActivitySemantic.SIMULATOR -> "Simulador"
            RosterActivitySemantic.HOTEL -> "Hotel / pernocta"
            RosterActivitySemantic.GROUND_TRANSPORT -> "Transporte terrestre"
            RosterActivitySemantic.OFF -> if (code == "") "Vacaciones" else "Día libre"
            RosterActivitySemantic.ABSENCE -> "Ausencia"
            RosterActivitySemantic.ADMINISTRATIVE -> "Actividad administrativa"
            RosterActivitySemantic.UNKNOWN -> code.ifBlank { "Sin clasificar" }
        }

    /**
     * Tries a numeric date first, then a day, month-name and year form. Impossible days, such as a
     * 31st in a 30-day month, give null.
     */
    private fun naturalDate(value: String): LocalDate? {
        dateRegex.find(value)?.value?.date()?.let { return it }
        val match = Regex("")
            .find(value) ?: return null
        val month = monthNumber(match.groupValues[2]) ?: return null
        return runCatching {
            LocalDate.of(match.groupValues[3].toInt(), month, match.groupValues[1].toInt())
        }.getOrNull()
    }

    /**
     * The lookup keys are lowercase English and Spanish month names with dots removed; unknown
     * names give null.
     */
    private fun monthNumber(value: String): Int? {
        val normalized = Normalizer.normalize(value, Normalizer.Form.NFD)
            .replace(Regex(""), "").lowercase().replace(".", "")
        return mapOf(
            "" to 1, "january" to 1, "" to 1, "enero" to 1,
            "" to 2, "february" to 2, "febrero" to 2,
            "" to 3, "march" to 3, "marzo" to 3,
            "" to 4, "april" to 4, "" to 4, "abril" to 4,
            "may" to 5, "mayo" to 5,
            "" to 6, "june" to 6, "junio" to 6,
            "" to 7, "july" to 7, "julio" to 7,
            "" to 8, "august" to 8, "" to 8, "agosto" to 8,
            "" to 9, "sept" to 9, "september" to 9, "septiembre" to 9,
            "" to 10, "october" to 10, "octubre" to 10,
            "" to 11, "november" to 11, "noviembre" to 11,
            "dec" to 12, "december" to 12, "" to 12, "diciembre" to 12,
        )[normalized]
    }

    /**
     * Exactly three parts, read as day, month and year; any other count, a non-number or an
     * out-of-range value gives null.
     */
    private fun String.date(): LocalDate? {
        val parts = split(Regex(""))
        if (parts.size != 3) return null
        return runCatching {
            LocalDate.of(parts[2].toInt(), parts[1].toInt(), parts[0].toInt())
        }.getOrNull()
    }

    /**
     * A '.' separator counts as ':'. Hour and minute come from the first two parts, and any parse
     * or range error gives null.
     */
    private fun String.clock(): LocalTime? = runCatching {
        val parts = replace('.', ':').split(*charArrayOf())
        LocalTime.of(parts[0].toInt(), parts[1].toInt())
    }.getOrNull()

    private fun String.extractSingleClock(): LocalTime? =
        Regex("").find(this)
            ?.groupValues?.getOrNull(1)?.clock()

    /**
     * The whole line must match: a page-number line, START or END lines, section headings, or a
     * "Reserva:" line.
     */
    private fun isBoundary(value: String): Boolean =
        value.matches(
            Regex(
                """(?:Page\s+\d+\s+of\s+\d+|START\b.*|END\b.*|Schedule\b|Reserva:.*|New activities\b|Modifications?\b)""",
                RegexOption.IGNORE_CASE,
            ),
        )

    /**
     * A subset of the boundaries, which the wrapped-row look-ahead steps over instead of stopping
     * at.
     */
    private fun isPageFurniture(value: String): Boolean =
        value.matches(Regex("""(?:Page\s+\d+\s+of\s+\d+|START\b.*|END\b.*)""", RegexOption.IGNORE_CASE))

    /**
     * Trims, splits on the pattern, drops empty pieces and rejoins them with single spaces.
     */
    private fun cleanSpace(value: String): String =
        value.trim().split(Regex("")).filter(String::isNotEmpty).joinToString(" ")

    /**
     * Lowercases the text, then uppercases the first character of each piece.
     */
    private fun String.titleCase(): String =
        cleanSpace(this).lowercase().split(*charArrayOf()).joinToString(" ") { token ->
            token.replaceFirstChar { it.uppercase() }
        }

    /**
     * Holds the raw column text of one row before validation; ordinal is only used for
     * diagnostics.
     */
    private data class RowCandidate(
        val ordinal: Int,
        val startDate: String,
        val startClock: String,
        val endDate: String,
        val endClock: String,
        val departure: String,
        val arrival: String,
        val activity: String,
        val rest: String,
    ) {
        /**
         * Leaves out the ordinal, uppercases everything and cleans the rest text. The same row
         * therefore deduplicates across both passes and gets the same record ID across parses.
         */
        fun canonicalSource(): String =
            listOf(startDate, startClock, endDate, endClock, departure, arrival, activity, RosterTextParser.cleanSpace(rest))
                .joinToString("|")
                .uppercase()
    }

    /**
     * The three outcomes makeItem can give: an item, a diagnostic code, or a silent skip.
     */
    private sealed interface ParseOutcome {
        data object Empty : ParseOutcome
        data class Success(val item: RosterParsedItem) : ParseOutcome
        data class Failure(val code: RosterParseDiagnosticCode) : ParseOutcome
    }
}
