/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts): keeps the phone
 * numbers of contacts in an in-memory SQLite table and answers queries of the phone-number URI
 * with the caller's projection, selection and order. insert() adds a contact's number and, as the
 * real provider does, its E.164 form.
 */
package phone

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteQueryBuilder
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.telephony.PhoneNumberUtils
import java.util.Locale

class ContactsStandIn : ContentProvider() {
    private lateinit var database: SQLiteDatabase

    override fun onCreate(): Boolean {
        database = SQLiteDatabase.create(null)
        database.execSQL("CREATE TABLE phones (${Phone._ID} INTEGER PRIMARY KEY, ${Phone.CONTACT_ID} INTEGER, " +
            "${Phone.DISPLAY_NAME} TEXT, ${Phone.NUMBER} TEXT, ${Phone.NORMALIZED_NUMBER} TEXT, ${Phone.PHOTO_URI} TEXT)")
        return true
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor =
        SQLiteQueryBuilder().apply { tables = "phones" }
            .query(database, projection, selection, selectionArgs, null, null, sortOrder ?: Phone.DISPLAY_NAME)

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values)
        val number = row.getAsString(Phone.NUMBER)
        row.put(Phone.NORMALIZED_NUMBER, PhoneNumberUtils.formatNumberToE164(number, Locale.getDefault().country))
        val id = database.insert("phones", null, row)
        if (!row.containsKey(Phone.CONTACT_ID)) database.execSQL("UPDATE phones SET ${Phone.CONTACT_ID} = ? WHERE ${Phone._ID} = ?", arrayOf(id, id))
        return Uri.withAppendedPath(Phone.CONTENT_URI, id.toString())
    }

    override fun getType(uri: Uri) = Phone.CONTENT_ITEM_TYPE

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = database.delete("phones", selection, selectionArgs)

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) =
        database.update("phones", values, selection, selectionArgs)
}
