/*
 * Key lookup that returns null for every index, so items get no key.
 */
package com.rentevel.dubster.nightblast

private val NoItemKey: (index: Int) -> Any? = { null }
