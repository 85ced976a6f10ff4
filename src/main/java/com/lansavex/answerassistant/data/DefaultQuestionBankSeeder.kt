/*
 * Fills the question table from bundled Excel workbooks when the current row count passes
 * shouldSeed, which by default means the table is empty. It imports every asset in list order,
 * joins their questions, inserts them with a single insertAll call and then calls onSeeded. All of
 * this runs on the IO dispatcher.
 */
package com.lansavex.answerassistant.data

import android.content.Context
import com.lansavex.answerassistant.domain.Question
import com.lansavex.answerassistant.importer.QuestionExcelImporter
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DefaultQuestionBankSeeder(
    private val context: Context,
    private val dao: QuestionDao,
    private val importer: QuestionExcelImporter = QuestionExcelImporter(),
    private val shouldSeed: (Int) -> Boolean = { it == 0 },
    private val onSeeded: () -> Unit = {},
) {
    suspend fun seedIfEmpty(): SeedResult = withContext(Dispatchers.IO) {
        val currentCount = dao.count()
        // With the default check, a non-empty table returns seeded=false with its existing count
        // and no asset is read.
        if (!shouldSeed(currentCount)) return@withContext SeedResult(seeded = false, questionCount = currentCount)

        // Missing or unreadable asset banks are skipped; other failures propagate.
        val questions = DEFAULT_BANK_ASSET_PATHS.flatMap { assetPath ->
            runCatching {
                context.assets.open(assetPath).use(importer::import)
            }.getOrElse { error ->
                if (error !is IOException) throw error
                // An IOException, such as a missing asset, adds no questions, so the other bank
                // can still load.
                emptyList()
            }
        }
        // If every asset was missing or empty, nothing is inserted and onSeeded is not called.
        if (questions.isEmpty()) return@withContext SeedResult(seeded = false, questionCount = currentCount)

        dao.insertAll(questions.map(Question::toEntity))
        onSeeded()
        // questionCount is the number inserted, not the table total; for example, 0 existing rows
        // and 120 imported questions report 120.
        SeedResult(seeded = true, questionCount = questions.size)
    }

    data class SeedResult(
        val seeded: Boolean,
        val questionCount: Int,
    )

    companion object {
        val DEFAULT_BANK_ASSET_PATHS: List<String> = listOf(
            "question_banks/default_life.xlsx",
            "question_banks/default_professional.xlsx",
        )
    }
}
