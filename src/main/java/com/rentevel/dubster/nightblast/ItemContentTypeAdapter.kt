/*
 * Turns a per-contact content-type function into a lookup by index over items.
 */
package com.rentevel.dubster.nightblast

private fun ItemContentTypeAdapter(
    contentType: (Contact) -> Any?,
    items: List<Contact>,
): (index: Int) -> Any? = { index: Int -> contentType(items[index]) }
