/*
 * Shows a scrollable contact list in which tapping a row texts that number a connect request,
 * passes it to sendPublicKey, and marks the row as connecting. The marked numbers live in
 * remembered Compose state, so the mark survives recomposition.
 */
package com.rentevel.dubster.nightblast

import android.telephony.SmsManager
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.unit.dp

@Composable
fun AddContacts(contacts: List<Contact>, modifier: Modifier = Modifier) {
    // The += builds and assigns a new list, and only that assignment makes Compose redraw. Tapping
    // a row twice adds its number twice, but contains still returns true.
    var attemptingToConnect by remember { mutableStateOf(listOf<String>()) }
    val context = LocalContext.current
    val resources = LocalResources.current
    // Kept in remember so the service is looked up once, not on every recomposition.
    val manager = remember { context.getSystemService(SmsManager::class.java)!! }

    LazyColumn(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        // Each row's connecting flag is checked against the shared list by phone number.
        items(contacts) { contact ->
            ContactRow(contact = contact,
                isSelected = contact.hasPublicKey,
                modifier = Modifier.clickable(onClick = {
                    // Ask the contact to connect by SMS, then send our public key
                    attemptingToConnect += listOf(contact.number)

                    manager.sendTextMessage(
                        contact.number,
                        null,
                        resources.getString(R.string.connect_sms_message, connectMarker),
                        null,
                        null
                    )

                    sendPublicKey(context, contact.number)
                }),
                isLoading = attemptingToConnect.contains(contact.number)
            )
        }
    }
}
