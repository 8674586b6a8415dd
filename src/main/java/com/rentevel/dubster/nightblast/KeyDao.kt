/*
 * Room queries that look up and write public keys by phone number.
 */
package com.rentevel.dubster.nightblast

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

@Dao
interface KeyDao {

    @Query("SELECT * FROM public_keys WHERE phone_number = :number")
    suspend fun findByNumber(number: String): Key?

    @Upsert
    suspend fun upsertKey(key: Key)
}
