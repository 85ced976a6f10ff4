/*
 * Room migrations for the early schema steps: version 1 to 2 adds an answer_cache table keyed by
 * cacheKey, and version 2 to 3 drops it again.
 */
package com.lansavex.answerassistant.data

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object AppDatabaseMigrations {
    val MIGRATION_1_2 = object : Migration(1, 2) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // IF NOT EXISTS keeps this step from failing when the table is already present.
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS `answer_cache` (
                    `cacheKey` TEXT NOT NULL,
                    `stem` TEXT NOT NULL,
                    `optionFingerprint` TEXT NOT NULL,
                    `answerLetters` TEXT NOT NULL,
                    `answerTexts` TEXT NOT NULL,
                    `updatedAtMillis` INTEGER NOT NULL,
                    PRIMARY KEY(`cacheKey`)
                )
                """.trimIndent(),
            )
        }
    }

    val MIGRATION_2_3 = object : Migration(2, 3) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // IF EXISTS keeps this step from failing when the table is absent.
            db.execSQL("DROP TABLE IF EXISTS `answer_cache`")
        }
    }
}
