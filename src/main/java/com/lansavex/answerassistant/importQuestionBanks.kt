/*
 * Imports the chosen files and reports the result in the status text and a toast: file and
 * question counts on success, the error message on failure.
 */
package com.lansavex.answerassistant

import android.net.Uri
import android.widget.Toast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.importQuestionBanks(uris: List<Uri>) {
    runCatching {
        // File reads and database work run on the IO dispatcher; the success and failure handlers
        // run back on the caller's context, where the views are updated.
        withContext(Dispatchers.IO) {
            importQuestionBankFiles(uris)
        }
    }.onSuccess { summary ->
        statusText.text =
            "题库状态：已导入 ${summary.fileCount} 个文件，本次 ${summary.importedQuestionCount} 道，当前共 ${summary.totalQuestionCount} 道题"
        Toast.makeText(
            this,
            "导入成功：当前共 ${summary.totalQuestionCount} 道题",
            Toast.LENGTH_SHORT
        ).show()
    }.onFailure { error ->
        statusText.text = "题库状态：导入失败"
        Toast.makeText(
            this,
            "导入失败：${error.message ?: "未知错误"}",
            Toast.LENGTH_LONG
        ).show()
    }
}
