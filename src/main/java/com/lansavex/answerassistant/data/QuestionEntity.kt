package com.lansavex.answerassistant.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.lansavex.answerassistant.domain.Question
import com.lansavex.answerassistant.domain.QuestionType

@Entity(
    tableName = "questions",
)
data class QuestionEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val type: String,
    val stem: String,
    val optionA: String? = null,
    val optionB: String? = null,
    val optionC: String? = null,
    val optionD: String? = null,
    val optionE: String? = null,
    val optionF: String? = null,
    val optionG: String? = null,
    val optionH: String? = null,
    val optionI: String? = null,
    val answerLetters: String,
)

fun Question.toEntity(): QuestionEntity = QuestionEntity(
    id = id,
    type = type.name,
    stem = stem,
    optionA = options["A"],
    optionB = options["B"],
    optionC = options["C"],
    optionD = options["D"],
    optionE = options["E"],
    optionF = options["F"],
    optionG = options["G"],
    optionH = options["H"],
    optionI = options["I"],
    answerLetters = answerLetters.joinToString(""),
)

fun QuestionEntity.toDomain(): Question = Question(
    id = id,
    type = QuestionType.valueOf(type),
    stem = stem,
    options = listOf(
        "A" to optionA,
        "B" to optionB,
        "C" to optionC,
        "D" to optionD,
        "E" to optionE,
        "F" to optionF,
        "G" to optionG,
        "H" to optionH,
        "I" to optionI,
    ).mapNotNull { (key, value) -> value?.let { key to it } }.toMap(),
    answerLetters = answerLetters.map { it.toString() },
)
