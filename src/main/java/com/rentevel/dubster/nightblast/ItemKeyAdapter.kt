/*
 * Turns a per-contact key function into a lookup by index over items.
 */
package com.rentevel.dubster.nightblast

private fun ItemKeyAdapter(
    key: (Contact) -> Any?,
    items: List<Contact>,
): (index: Int) -> Any? = { index: Int -> key(items[index]) }
