/*
 * Renders one contact row in a lazy list; a tap marks the number as pending, texts a connect
 * request, then sends the public key.
 */
package com.rentevel.dubster.nightblast

import android.content.Context
import android.content.res.Resources
import android.telephony.SmsManager
import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@Composable
private fun LazyItemScope.ContactItemContent(
    index: Int,
    contacts: List<Contact>,
    sms: SmsManager,
    localResources: Resources,
    context: Context,
    attemptingToConnect: MutableState<List<String>>
) {
    // The index must lie within contacts, otherwise the lookup throws.
    val contact = contacts[index]
    val hasKey = contact.hasPublicKey
    ContactRow(
        contact,
        hasKey,
        Modifier.clickable {
            // A new list is assigned so the state registers the change; repeated taps append the
            // same number again.
            attemptingToConnect.value = attemptingToConnect.value + listOf(contact.number)
            // No sent or delivery intents are supplied, so this call reports no outcome.
            sms.sendTextMessage(
                contact.number,
                null,
                localResources.getString(
                    R.string.connect_sms_message,
                    connectMarker
                ),
                null,
                null
            )
            sendPublicKey(context, contact.number)
        },
        attemptingToConnect.value.contains(contact.number)
    )
}
