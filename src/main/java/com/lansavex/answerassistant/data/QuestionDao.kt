/*
 * Room access to the questions table: bulk insert that replaces rows with an existing primary key,
 * an id-ordered preview of limit rows, every row, the row count, and deletion of all rows.
 */
package com.lansavex.answerassistant.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface QuestionDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(items: List<QuestionEntity>)

    @Query("SELECT * FROM questions ORDER BY id ASC LIMIT :limit")
    suspend fun getPreview(limit: Int): List<QuestionEntity>

    @Query("SELECT * FROM questions")
    suspend fun getAll(): List<QuestionEntity>

    @Query("SELECT COUNT(*) FROM questions")
    suspend fun count(): Int

    @Query("DELETE FROM questions")
    suspend fun clear()
}
