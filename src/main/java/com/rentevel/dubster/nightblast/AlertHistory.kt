/*
 * Room entity for one alert_history row; leaving id at 0 lets Room generate the key on insert.
 */
package com.rentevel.dubster.nightblast

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "alert_history")
data class AlertHistory(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    @ColumnInfo(name = "phone_number") val phoneNumber: String,
    val priority: Int,
    val message: String,
    val time: Long
)
