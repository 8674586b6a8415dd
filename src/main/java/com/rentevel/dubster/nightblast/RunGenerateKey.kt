/*
 * Runs the given key-generation callback once and returns its Unit result.
 */
package com.rentevel.dubster.nightblast

private fun runGenerateKey(generateKey: () -> Unit) = generateKey()
