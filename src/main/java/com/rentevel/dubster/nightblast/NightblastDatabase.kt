/*
 * Declares the Room database over the Key and AlertHistory tables at schema version 2, with an
 * automatic 1-to-2 migration and one DAO per table.
 */
package com.rentevel.dubster.nightblast

import androidx.room.AutoMigration
import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [Key::class, AlertHistory::class], version = 2, autoMigrations = [AutoMigration(from = 1, to = 2)])
abstract class NightblastDatabase : RoomDatabase() {
    abstract fun keyDao(): KeyDao
    abstract fun alertHistoryDao(): AlertHistoryDao
}
