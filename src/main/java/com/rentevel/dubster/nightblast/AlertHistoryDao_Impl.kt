/*
 * Implements AlertHistoryDao with hand-written SQL on a Room connection. insert blocks its caller,
 * while getAll and delete suspend. Rows are read back by column position in the order id,
 * phone_number, priority, message, time.
 */
package com.rentevel.dubster.nightblast

import androidx.room.RoomDatabase
import androidx.room.util.performBlocking
import androidx.room.util.performSuspending
import kotlin.reflect.KClass

public class AlertHistoryDao_Impl(private val __db: RoomDatabase) : AlertHistoryDao {

    public override fun insert(alert: AlertHistory) {
        // Blocks the calling thread; SmsReceiver and the test both call it from Dispatchers.IO.
        performBlocking(__db, false, true) { connection ->
            // An id of 0 lets SQLite assign the next one.
            connection.prepare("INSERT INTO alert_history (id, phone_number, priority, message, time) VALUES (nullif(?, 0), ?, ?, ?, ?)").use { statement ->
                statement.bindLong(1, alert.id.toLong())
                statement.bindText(2, alert.phoneNumber)
                statement.bindLong(3, alert.priority.toLong())
                statement.bindText(4, alert.message)
                statement.bindLong(5, alert.time)
                statement.step()
            }
        }
    }

    /**
     * Newest first: SmsReceiver stores time in seconds since the epoch, so a row with time 200
     * comes before one with 100.
     */
    public override suspend fun getAll(): List<AlertHistory> =
        performSuspending(__db, true, false) { connection ->
            connection.prepare("SELECT * FROM alert_history ORDER BY time DESC").use { statement ->
                val result = mutableListOf<AlertHistory>()
                while (statement.step()) {
                    // Integer columns come back as 64-bit longs and are narrowed with toInt to
                    // match AlertHistory's fields.
                    result.add(AlertHistory(statement.getLong(0).toInt(), statement.getText(1), statement.getLong(2).toInt(), statement.getText(3), statement.getLong(4)))
                }
                result
            }
        }

    public override suspend fun delete(alert: AlertHistory): Unit =
        performSuspending(__db, false, true) { connection ->
            connection.prepare("DELETE FROM alert_history WHERE id = ?").use { statement ->
                statement.bindLong(1, alert.id.toLong())
                // Matches by id only, so the other fields of alert are ignored, and an id with no
                // row deletes nothing.
                statement.step()
            }
        }

    public companion object {
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
