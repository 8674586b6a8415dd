/*
 * Orders contacts by the natural ordering of their names, where compareValues puts a null first.
 */
package com.rentevel.dubster.nightblast

import java.util.Comparator

class ContactNameComparator : Comparator<Contact> {
    override fun compare(a: Contact, b: Contact) = compareValues(a.name, b.name)
}
