/*
 * Keeps a bounded on-disk diagnostic log in which each RecognitionDiagnosticRecord becomes one
 * line holding a hand-built JSON object. Appending, clearing and exporting all synchronize on one
 * shared lock, so the read-modify-write in append cannot interleave with a delete or an export.
 * Typed appendJsonField overloads write each field's name and value, and escapeJson keeps string
 * content inside valid quotes.
 */
package com.lansavex.answerassistant.diagnostics

import java.io.File

internal class RecognitionDiagnosticLogStore(
    private val logFile: File,
    private val maxRecords: Int = DEFAULT_MAX_RECORDS,
) {
    private val lock = Any()

    fun append(record: RecognitionDiagnosticRecord) {
        synchronized(lock) {
            logFile.parentFile?.mkdirs()
            val lines = if (logFile.exists()) logFile.readLines() else emptyList()
            // Rewrites the whole file keeping only the newest lines; a maxRecords of zero or less
            // is raised to 1, so with maxRecords 2000 and 2000 existing lines the oldest line is
            // dropped to make room.
            val updated = (lines + record.toJsonLine()).takeLast(maxRecords.coerceAtLeast(1))
            logFile.writeText(updated.joinToString(separator = System.lineSeparator(), postfix = System.lineSeparator()))
        }
    }

    fun clear() {
        synchronized(lock) {
            if (logFile.exists()) {
                logFile.delete()
            }
        }
    }

    /**
     * Creates an empty file if none exists, so callers always receive an existing path; the
     * store's own File object is returned.
     */
    fun exportFile(): File {
        synchronized(lock) {
            logFile.parentFile?.mkdirs()
            if (!logFile.exists()) {
                logFile.writeText("")
            }
            return logFile
        }
    }

    companion object {
        const val DEFAULT_MAX_RECORDS: Int = 2000
    }
}

/**
 * Emits a single-line object because escapeJson turns newline and carriage return into escapes,
 * which keeps one record per line for takeLast trimming.
 */
fun RecognitionDiagnosticRecord.toJsonLine(): String = buildString {
    append('{')
    appendJsonField("timestampMillis", timestampMillis).append(',')
    appendJsonField("sequence", sequence).append(',')
    appendJsonField("stage", stage).append(',')
    appendJsonField("ocrText", ocrText).append(',')
    appendJsonField("ocrTextLength", ocrTextLength).append(',')
    appendJsonField("matchedStem", matchedStem).append(',')
    appendJsonField("questionScore", questionScore).append(',')
    appendJsonField("confident", confident).append(',')
    appendJsonField("questionAnswerLetters", questionAnswerLetters).append(',')
    appendJsonField("questionAnswerTexts", questionAnswerTexts).append(',')
    appendJsonField("questionOptions", questionOptions).append(',')
    appendJsonField("currentOptions", currentOptions).append(',')
    appendJsonField("currentAnswerLetters", currentAnswerLetters).append(',')
    appendJsonField("currentAnswerDetails", currentAnswerDetails).append(',')
    appendJsonField("currentAnswerScores", currentAnswerScores).append(',')
    appendJsonField("ocrLayoutLines", ocrLayoutLines).append(',')
    appendJsonField("answerSource", answerSource).append(',')
    appendJsonField("displayText", displayText)
    append('}')
}

private fun StringBuilder.appendJsonField(name: String, value: String?): StringBuilder {
    append('"').append(name).append("\":")
    if (value == null) {
        append("null")
    } else {
        append('"').append(value.escapeJson()).append('"')
    }
    return this
}

private fun StringBuilder.appendJsonField(name: String, value: Number?): StringBuilder {
    append('"').append(name).append("\":")
    append(value?.toString() ?: "null")
    return this
}

private fun StringBuilder.appendJsonField(name: String, value: Boolean?): StringBuilder {
    append('"').append(name).append("\":")
    append(value?.toString() ?: "null")
    return this
}

/**
 * Takes a non-null list; an empty list yields [].
 */
private fun StringBuilder.appendJsonField(name: String, values: List<String>): StringBuilder {
    append('"').append(name).append("\":")
    append('[')
    values.forEachIndexed { index, value ->
        if (index > 0) append(',')
        append('"').append(value.escapeJson()).append('"')
    }
    append(']')
    return this
}

/**
 * Escapes backslash, double quote, newline, carriage return and tab; every other character is
 * copied unchanged.
 */
private fun String.escapeJson(): String = buildString {
    this@escapeJson.forEach { char ->
        when (char) {
            '\\' -> append("\\\\")
            '"' -> append("\\\"")
            '\n' -> append("\\n")
            '\r' -> append("\\r")
            '\t' -> append("\\t")
            else -> append(char)
        }
    }
}
