package com.rentevel.dubster.nightblast

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

// Reloads the contact list, sorted by name, on every reload signal.
private class ContactsCollector(
    private val context: Context,
    private val keyDao: KeyDao,
    private val contacts: MutableState<List<Contact>>
) : FlowCollector<Unit> {

    override suspend fun emit(value: Unit) {
        // Replaces the whole list on each signal rather than merging into the old one.
        contacts.value = fetchContacts(context, keyDao).sortedWith(ContactNameComparator())
    }

}
