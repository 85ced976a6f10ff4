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
            // Every call rewrites the whole file and keeps only the newest maxRecords lines. A
            // maxRecords of zero or less still keeps one. For example, 2000 stored lines plus one
            // new line drops the oldest.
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

    fun exportFile(): File {
        synchronized(lock) {
            logFile.parentFile?.mkdirs()
            if (!logFile.exists()) {
                // Creating an empty file means callers always get a file that exists, even before
                // any append.
                logFile.writeText("")
            }
            return logFile
        }
    }

    companion object {
        const val DEFAULT_MAX_RECORDS: Int = 2000
    }
}
