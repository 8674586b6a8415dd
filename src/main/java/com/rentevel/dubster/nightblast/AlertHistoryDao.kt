/*
 * Room access to alert_history: insert blocks the calling thread, while getAll, newest time first,
 * and delete, matched by id, suspend.
 */
package com.rentevel.dubster.nightblast

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query

@Dao
interface AlertHistoryDao {

    @Insert
    fun insert(alert: AlertHistory)

    @Query("SELECT * FROM alert_history ORDER BY time DESC")
    suspend fun getAll(): List<AlertHistory>

    @Delete
    suspend fun delete(alert: AlertHistory)
}
