/*
 * Implements KeyDao with plain SQL on a Room connection, reading and writing the public_keys row
 * of one phone number.
 */
package com.rentevel.dubster.nightblast

import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import kotlin.reflect.KClass

public class KeyDao_Impl(private val __db: RoomDatabase) : KeyDao {

    public override suspend fun findByNumber(number: String): Key? =
        performSuspending(__db, true, false) { connection ->
            connection.prepare("SELECT * FROM public_keys WHERE phone_number = ?").use { statement ->
                statement.bindText(1, number)
                // Columns are read by position as Key declares them. verified is stored as an
                // integer where any nonzero value is true, and no row gives null.
                if (statement.step()) Key(statement.getText(0), statement.getText(1), statement.getLong(2) != 0L) else null
            }
        }

    public override suspend fun upsertKey(key: Key): Unit =
        performSuspending(__db, false, true) { connection ->
            connection.prepare("INSERT OR REPLACE INTO public_keys (phone_number, public_key, verified) VALUES (?, ?, ?)").use { statement ->
                statement.bindText(1, key.phoneNumber)
                statement.bindText(2, key.publicKey)
                statement.bindLong(3, if (key.verified) 1L else 0L)
                statement.step()
            }
        }

    public companion object {
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
