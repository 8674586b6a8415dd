/*
 * Shows stored alert history as a scrollable list, one entry per record with a contact name and a
 * formatted time. A LaunchedEffect reads every record from the DAO on the IO dispatcher, swaps
 * each phone number for a matching contact's name, and writes the result into remembered state.
 * The Column then redraws from that state. Tapping an entry reopens the Alert screen with that
 * record's message, sender and priority.
 */
package com.rentevel.dubster.nightblast

import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLocale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun History(contacts: List<Contact>, historyDao: AlertHistoryDao?, modifier: Modifier = Modifier) {
    val history =
        remember { mutableStateOf<List<AlertHistoryWithMoreData>>(emptyList()) }
    val formatter =
        SimpleDateFormat("MMMM d, yyyy h:mm a", LocalLocale.current.platformLocale)

    // The load runs again whenever contacts or historyDao change, so edited contact names appear
    // on the next pass.
    LaunchedEffect(contacts, historyDao) {
        withContext(Dispatchers.IO) {
            if (historyDao == null) return@withContext
            // A null DAO returns early and leaves history unchanged, which on first load means an
            // empty list.
            val rawHistory = historyDao.getAll()
            // The lookup needs an exact string match: a number stored in another format falls back
            // to showing the raw number, and associateBy keeps the last contact for a duplicated
            // number.
            val contactMap = contacts.associateBy { it.number }
            history.value = rawHistory.map {
                val contact = contactMap[it.phoneNumber]
                // Multiplying by 1000L keeps the arithmetic in Long, so a stored 90 becomes 90000
                // milliseconds.
                AlertHistoryWithMoreData(
                    it.id,
                    it.phoneNumber,
                    contact?.name ?: it.phoneNumber,
                    it.priority,
                    it.message,
                    // time is stored in seconds
                    formatter.format(Date(it.time * 1000L))
                )
            }
        }
    }

    val context = LocalContext.current
    Column(
        modifier = modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        for (data in history.value) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        val intent = Intent(context, Alert::class.java)
                        // NEW_TASK lets startActivity work when this context is not an Activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        intent.putExtra("MESSAGE", data.message)
                        // The sender extra is the raw phone number, not the resolved contact name.
                        intent.putExtra("SENDER", data.phoneNumber)
                        intent.putExtra("PRIORITY", data.priority)
                        context.startActivity(intent)
                    },
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Text(data.contactName, fontWeight = FontWeight.Bold)
                Text(data.time)
            }
        }
    }
}
