/*
 * Holds the process-wide objects that activities and services reach through the application: the
 * Room database, the question bank cache and the recognition log file. The three are created
 * lazily on first use. onCreate only hands the trial store to FloatingResultBus.
 */
package com.lansavex.answerassistant

import android.app.Application
import androidx.room.Room
import com.lansavex.answerassistant.accessibility.QuestionBankCache
import com.lansavex.answerassistant.activation.TrialStore
import com.lansavex.answerassistant.data.AppDatabase
import com.lansavex.answerassistant.data.AppDatabaseMigrations
import com.lansavex.answerassistant.data.QuestionBankVersionStore
import com.lansavex.answerassistant.data.QuestionEntity
import com.lansavex.answerassistant.data.toDomain
import com.lansavex.answerassistant.diagnostics.RecognitionDiagnosticLogStore
import com.lansavex.answerassistant.floating.FloatingResultBus
import java.io.File

/**
 * Every start of the process (launcher, floating window, accessibility or capture service) passes
 * through onCreate first, so the trial check is in place before any answer can be shown.
 */
class AnswerAssistantApp : Application() {
    /**
     * Built on first access. Only the steps from 1 to 2 and from 2 to 3 are registered, so Room
     * has no path from any other stored schema version.
     */
    val database: AppDatabase by lazy {
        Room.databaseBuilder(this, AppDatabase::class.java, DATABASE_NAME)
            .addMigrations(AppDatabaseMigrations.MIGRATION_1_2, AppDatabaseMigrations.MIGRATION_2_3)
            .build()
    }

    /**
     * The cache receives currentVersion as a function and a loader that reads every question row
     * and maps it to the domain type. Neither is called here.
     */
    internal val questionBank: QuestionBankCache by lazy {
        QuestionBankCache(QuestionBankVersionStore(this)::currentVersion) {
            database.questionDao().getAll().map(QuestionEntity::toDomain)
        }
    }

    internal val recognitionLog: RecognitionDiagnosticLogStore by lazy {
        // The log file lives under the app's private files directory, in a diagnostics subfolder.
        RecognitionDiagnosticLogStore(File(filesDir, "diagnostics/recognition_log.jsonl"))
    }

    override fun onCreate() {
        super.onCreate()
        FloatingResultBus.trialStore = TrialStore.fromSharedPreferences(this)
    }

    private companion object {
        const val DATABASE_NAME = "answer_assistant.db"
    }
}
