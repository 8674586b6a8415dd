/*
 * Moves a version 1 database to version 2 by adding the non-null verified column to public_keys;
 * existing rows take its default of 1.
 */
package com.rentevel.dubster.nightblast

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

class NightblastDatabase_AutoMigration_1_2_Impl : Migration {
    public constructor() : super(1, 2)

    override fun migrate(connection: SQLiteConnection) {
        connection.execSQL("ALTER TABLE `public_keys` ADD COLUMN `verified` INTEGER NOT NULL DEFAULT 1")
    }
}
