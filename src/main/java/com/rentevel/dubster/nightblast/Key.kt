package com.rentevel.dubster.nightblast

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A contact's public key, stored by E.164 number. verified turns false when a different key
 * arrives for a number that already had one.
 */
@Entity(tableName = "public_keys")
data class Key(
    @PrimaryKey @ColumnInfo(name = "phone_number") val phoneNumber: String,
    @ColumnInfo(name = "public_key") val publicKey: String,
    @ColumnInfo(defaultValue = "1") val verified: Boolean = true
)
