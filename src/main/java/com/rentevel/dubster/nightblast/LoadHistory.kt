/*
 * Loads all stored alert history and publishes it with contact names and formatted times in place
 * of raw numbers and seconds.
 */
package com.rentevel.dubster.nightblast

import androidx.compose.runtime.MutableState
import java.text.SimpleDateFormat
import java.util.Date

private suspend fun loadHistory(
    historyDao: AlertHistoryDao?,
    contacts: List<Contact>,
    formatter: SimpleDateFormat,
    historyState: MutableState<List<AlertHistoryWithMoreData>>
) {
    // Without a DAO the state is left unchanged.
    if (historyDao == null) return

    val history = historyDao.getAll()
    // Unknown numbers fall back to showing the raw phone number; if two contacts share a number,
    // the later one wins.
    val contactsByPhoneNumber = contacts.associateBy { it.number }
    historyState.value = history.map {
        AlertHistoryWithMoreData(
            it.id,
            it.phoneNumber,
            contactsByPhoneNumber[it.phoneNumber]?.name ?: it.phoneNumber,
            it.priority,
            it.message,
            // stored time is in seconds
            formatter.format(Date(it.time * 1000L))
        )
    }
}
