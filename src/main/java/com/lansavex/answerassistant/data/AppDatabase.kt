/*
 * Room database containing only the question entity at schema version 5, with its schema exported
 * and reached through questionDao.
 */
package com.lansavex.answerassistant.data

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [QuestionEntity::class],
    version = 5,
    exportSchema = true,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun questionDao(): QuestionDao
}
