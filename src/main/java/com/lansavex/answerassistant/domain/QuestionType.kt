/*
 * Enumerates three question kinds: SINGLE, MULTIPLE and TRUE_FALSE; the enum declares no
 * properties.
 */
package com.lansavex.answerassistant.domain

enum class QuestionType {
    SINGLE,
    MULTIPLE,
    TRUE_FALSE,
}
