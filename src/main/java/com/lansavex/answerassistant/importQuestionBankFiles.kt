package com.lansavex.answerassistant

import android.net.Uri
import androidx.room.withTransaction

import com.lansavex.answerassistant.data.mergeQuestionImport
import com.lansavex.answerassistant.data.toEntity
import com.lansavex.answerassistant.importer.QuestionExcelImporter

suspend fun MainActivity.importQuestionBankFiles(uris: List<Uri>): MainActivity.ImportSummary {
    val importer = QuestionExcelImporter()
    val imported = buildList {
        for (uri in uris) {
            // A file that cannot be opened throws, so the database stays untouched.
            val inserted = contentResolver.openInputStream(uri)?.use { inputStream ->
                importer.import(inputStream)
            } ?: throw IllegalStateException("无法打开选择的文件")
            addAll(inserted)
        }
    }

    val questionDao = database.questionDao()
    val merged = mergeQuestionImport(
        existing = questionDao.getAll(),
        imported = imported.map { it.toEntity() }
    )
    // The table is rebuilt from the merged list, which was built from both existing and incoming
    // rows, in one transaction so a failed insert keeps the old rows.
    database.withTransaction {
        questionDao.clear()
        questionDao.insertAll(merged)
    }
    questionBankVersionStore().markImported()
    // The imported count is the parsed rows; the total is the size after merging.
    return MainActivity.ImportSummary(
        fileCount = uris.size,
        importedQuestionCount = imported.size,
        totalQuestionCount = merged.size
    )
}
