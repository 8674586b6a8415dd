/*
 * A stateless, serializable object that names the settings screen.
 */
package com.rentevel.dubster.nightblast

import kotlinx.serialization.Serializable

@Serializable
object SettingsScreen
