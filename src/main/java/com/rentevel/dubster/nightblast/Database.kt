package com.rentevel.dubster.nightblast

import android.content.Context
import androidx.room.Room

@Volatile
private var database: NightblastDatabase? = null

/**
 * The one database that the activities and the SMS receiver share.
 */
fun nightblastDatabase(context: Context): NightblastDatabase = database ?: synchronized(NightblastDatabase::class) {
    database ?: Room.databaseBuilder(context.applicationContext, NightblastDatabase::class.java, "nightblast.db")
        .build().also { database = it }
}
