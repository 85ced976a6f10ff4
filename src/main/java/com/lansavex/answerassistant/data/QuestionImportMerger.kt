/*
 * Merges imported questions into the existing ones, keyed by normalized stem, in first-seen key
 * order.
 */
package com.lansavex.answerassistant.data

import com.lansavex.answerassistant.domain.TextNormalizer

internal fun mergeQuestionImport(
    existing: List<QuestionEntity>,
    imported: List<QuestionEntity>,
): List<QuestionEntity> {
    val merged = linkedMapOf<String, QuestionEntity>()

    existing.forEach { question ->
        merged[question.importKey()] = question
    }

    // A match keeps its slot and the existing id. A new stem gets id 0 so Room generates one.
    // Repeated stems within the import overwrite earlier ones.
    imported.forEach { importedQuestion ->
        val key = importedQuestion.importKey()
        val existingQuestion = merged[key]
        // Keep the stored id so the imported question replaces the matching one.
        merged[key] = importedQuestion.copy(id = existingQuestion?.id ?: 0L)
    }

    return merged.values.toList()
}

private fun QuestionEntity.importKey(): String = TextNormalizer.normalizeQuestion(stem)
