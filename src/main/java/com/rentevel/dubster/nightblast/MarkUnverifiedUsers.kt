/*
 * Calls the suspending callback once per contact, one after another in list order.
 */
package com.rentevel.dubster.nightblast

suspend fun markUnverifiedUsers(
    users: List<Contact>,
    markUserVerified: suspend (Contact) -> Unit
) {
    users.forEach {
        markUserVerified(it)
    }
}
