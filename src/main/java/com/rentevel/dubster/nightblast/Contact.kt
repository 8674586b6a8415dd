package com.rentevel.dubster.nightblast

import android.content.Context
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.telephony.PhoneNumberUtils
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A phone number of a contact. number is in E.164 form, as SMS senders arrive, and
 * nationalNumber is the number as the address book holds it.
 */
data class Contact(
    val id: String,
    val name: String,
    val number: String,
    val hasPublicKey: Boolean,
    val photo: String?,
    val nationalNumber: String,
    val verified: Boolean
)

/**
 * Reads every phone number of the address book, once per number, with the key state that keyDao
 * holds for it.
 */
suspend fun fetchContacts(context: Context, keyDao: KeyDao): List<Contact> = withContext(Dispatchers.IO) {
    val projection = arrayOf(Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.NORMALIZED_NUMBER, Phone.PHOTO_URI)
    val rows = mutableListOf<Contact>()
    context.contentResolver.query(Phone.CONTENT_URI, projection, null, null, null)?.use { cursor ->
        while (cursor.moveToNext()) {
            val nationalNumber = cursor.getString(2) ?: continue
            val number = cursor.getString(3)
                ?: PhoneNumberUtils.formatNumberToE164(nationalNumber, Locale.getDefault().country)
                ?: nationalNumber
            val key = keyDao.findByNumber(number)
            rows.add(Contact(cursor.getString(0), cursor.getString(1) ?: number, number, key != null, cursor.getString(4), nationalNumber, key?.verified ?: true))
        }
    }
    rows.distinctBy { it.number }
}
