/*
 * Empties the question table, then marks a user clear in the version store and returns its Long
 * result.
 */
package com.lansavex.answerassistant

suspend fun MainActivity.clearQuestionBankRecords(): Long {
    val questionDao = database.questionDao()
    questionDao.clear()
    return questionBankVersionStore().markClearedByUser()
}
