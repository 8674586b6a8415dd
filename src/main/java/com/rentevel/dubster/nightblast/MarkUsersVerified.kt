/*
 * Calls markUserVerified on each contact in list order, waiting for each call to finish before the
 * next.
 */
package com.rentevel.dubster.nightblast

suspend fun markUsersVerified(unverifiedUsers: List<Contact>, markUserVerified: suspend (Contact) -> Unit) {
    for (contact in unverifiedUsers) {
        markUserVerified(contact)
    }
}
