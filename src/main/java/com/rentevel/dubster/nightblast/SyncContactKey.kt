/*
 * Saves a contact's stored public key again with its third field set to true, then signals a
 * contact reload.
 */
package com.rentevel.dubster.nightblast

suspend fun syncContactKey(
    contact: Contact,
    keyDao: KeyDao?,
) {
    // With no DAO or no stored key, nothing is written or emitted.
    if (keyDao == null) return

    val contactPublicKey = keyDao
        .findByNumber(contact.number)
        ?.publicKey

    if (contactPublicKey != null) {
        keyDao.upsertKey(
            Key(
                contact.number,
                contactPublicKey,
                true
            )
        )
        ReloadBus.reload.tryEmit(Unit)
    }
}
