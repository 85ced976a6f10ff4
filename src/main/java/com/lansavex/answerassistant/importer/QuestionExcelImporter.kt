/*
 * Reads the first sheet of an .xlsx stream into Question objects. Row 0 is turned into a map from
 * trimmed header text to column index, and the import throws IllegalArgumentException unless it
 * has the type, answer, A and B headers plus one of the two stem headers. Each later row becomes a
 * question only when its stem is non-blank and every answer letter points to a filled option cell.
 * Rows that fail either check are skipped without an error. The type cell and the stem together
 * decide the question type.
 */
package com.lansavex.answerassistant.importer

import com.lansavex.answerassistant.domain.Question
import com.lansavex.answerassistant.domain.QuestionType
import com.lansavex.answerassistant.domain.TextNormalizer
import org.apache.poi.ss.usermodel.DataFormatter
import org.apache.poi.ss.usermodel.Row
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import java.io.InputStream

class QuestionExcelImporter {
    fun import(inputStream: InputStream): List<Question> {
        // Both use blocks close the caller's stream and the workbook on return and on any
        // exception.
        inputStream.use { input ->
            XSSFWorkbook(input).use { workbook ->
                require(workbook.numberOfSheets > 0) { "Excel 文件必须包含工作表" }
                val sheet = workbook.getSheetAt(0)
                // A sheet with no row 0 fails with the same header message as a sheet whose
                // headers are incomplete.
                val headerRow = sheet.getRow(0) ?: throw IllegalArgumentException(
                    "Excel 表头必须包含：${requiredHeadersDescription()}"
                )
                val headers = headerRow.readHeaders()
                val missingRequired = REQUIRED_HEADERS.filterNot { headers.containsKey(it) }
                // If both stem headers are present, "题目" wins because it is listed first.
                val stemHeader = STEM_HEADERS.firstOrNull { headers.containsKey(it) }
                // The message names every missing header. For example, a sheet lacking "B" and
                // both stem headers reports "B、题目或题干".
                require(missingRequired.isEmpty() && stemHeader != null) {
                    val missingHeaders = buildList {
                        addAll(missingRequired)
                        if (stemHeader == null) add("题目或题干")
                    }
                    "Excel 表头必须包含：${requiredHeadersDescription()}；缺失：${missingHeaders.joinToString("、")}"
                }

                val questions = mutableListOf<Question>()
                // The range starts after the header row. On a sheet holding only the header,
                // lastRowNum is 0, so the loop does not run and the result is empty.
                for (rowIndex in 1..sheet.lastRowNum) {
                    val row = sheet.getRow(rowIndex) ?: continue
                    val stem = row.textAt(headers.requiredIndex(stemHeader))
                    if (stem.isBlank()) continue

                    // Only option headers that exist in the sheet are read, and blank cells are
                    // left out. The map can therefore have gaps, such as keys A, B and D.
                    val options = OPTION_HEADERS.mapNotNull { header ->
                        headers[header]?.let { columnIndex ->
                            val value = row.textAt(columnIndex)
                            if (value.isBlank()) null else header to value
                        }
                    }.toMap()

                    // This lookup cannot throw, because the answer header was already checked
                    // before the loop.
                    val answer = row.textAt(headers.requiredIndex("答案"))
                    val answerLetters = TextNormalizer.normalizeAnswerLetters(answer)
                        .map { it.toString() }
                    // A row whose answer names a letter without a filled option is dropped. For
                    // example, answer "C" with only A and B filled is skipped.
                    if (answerLetters.isEmpty() || answerLetters.any { options[it].isNullOrBlank() }) {
                        continue
                    }

                    questions += Question(
                        type = row.textAt(headers.requiredIndex("题型")).toQuestionType(stem),
                        stem = stem,
                        options = options,
                        answerLetters = answerLetters
                    )
                }
                return questions
            }
        }
    }

    /**
     * firstCellNum is -1 on a row with no cells, and lastCellNum is one past the last cell. If a
     * header repeats, toMap keeps the column further right.
     */
    private fun Row.readHeaders(): Map<String, Int> {
        if (firstCellNum < 0) return emptyMap()
        return (firstCellNum until lastCellNum).mapNotNull { index ->
            val header = textAt(index)
            if (header.isBlank()) null else header to index
        }.toMap()
    }

    private fun Row.textAt(columnIndex: Int): String {
        // getCell returns null for a cell that was never created, and DataFormatter renders it as
        // an empty string. Other cells come back as their displayed text.
        return formatter.formatCellValue(getCell(columnIndex)).trim()
    }

    private fun Map<String, Int>.requiredIndex(header: String): Int {
        return this[header] ?: throw IllegalArgumentException(
            "Excel 表头必须包含：${requiredHeadersDescription()}"
        )
    }

    private fun String.toQuestionType(stem: String): QuestionType {
        return when {
            // Multiple choice is checked before true/false. A keyword in either the type cell or
            // the stem decides the type, but "判断" in the stem counts only when the type cell is
            // blank, as a stem may use it as a plain verb. Anything else is single choice.
            contains("多选") || stem.contains("多选") -> QuestionType.MULTIPLE
            contains("判断") || (isBlank() && stem.contains("判断")) -> QuestionType.TRUE_FALSE
            else -> QuestionType.SINGLE
        }
    }

    private companion object {
        val REQUIRED_HEADERS = listOf("题型", "答案", "A", "B")
        val STEM_HEADERS = listOf("题目", "题干")
        /**
         * This gives nine option columns, "A" through "I".
         */
        val OPTION_HEADERS = ('A'..'I').map(Char::toString)
        val formatter = DataFormatter()

        fun requiredHeadersDescription(): String =
            "题型、题目或题干、A、B、答案"
    }
}
