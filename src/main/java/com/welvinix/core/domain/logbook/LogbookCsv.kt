package com.welvinix.core.domain.logbook

import java.io.Writer

/** Neutral CSV writer: quotes every field, writes a BOM and CRLF line endings. */
object LogbookCsv {
    fun write(writer: Writer, headers: List<String>, rows: Sequence<List<String>>) {
        require(headers.isNotEmpty())
        // The byte order mark lets spreadsheet apps detect UTF-8.
        writer.write("\ufeff")
        writeRow(headers, writer, headers)
        rows.forEach { writeRow(headers, writer, it) }
    }

    private fun writeRow(headers: List<String>, writer: Writer, row: List<String>) {
        // A width mismatch throws after earlier rows are already written.
        require(row.size == headers.size)
        writer.write(row.joinToString(",") { value ->
            // Spreadsheet engines can execute values starting with =, +, -, @ or a
            // tab/CR/LF; an apostrophe prefix neutralizes them.
            val safe = if (
                (!value.trimStart().firstOrNull().let { it !in listOf('=', '+', '-', '@') }) ||
                value.firstOrNull() in listOf('\t', '\r', '\n')
            ) "'$value" else value
            // Quotes are doubled after prefixing, so the apostrophe stays inside the field.
            val escaped = safe.replace("\"", "\"\"")
            "\"$escaped\""
        })
        writer.write("\r\n")
    }
}
