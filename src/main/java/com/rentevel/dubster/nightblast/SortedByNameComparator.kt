/*
 * Orders contacts by name through compareValues, ascending.
 */
package com.rentevel.dubster.nightblast

class SortedByNameComparator : Comparator<Contact> {
    override fun compare(o1: Contact, o2: Contact) = compareValues(o1.name, o2.name)
}
