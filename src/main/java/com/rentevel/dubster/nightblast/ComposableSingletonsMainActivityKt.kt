/*
 * Holds composable lambdas as fields of a singleton object, so callers share one instance of each:
 * one renders App with a do-nothing launch callback and two null arguments, four draw icons from
 * drawable resources.
 */
package com.rentevel.dubster.nightblast

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

object ComposableSingletonsMainActivityKt {
  /**
   * The callback ignores its three arguments, so nothing launches here.
   */
  internal val appSample: @Composable () -> Unit = { App(sendMessage = { _, _, _ -> }, null, null) }

  internal val historyIcon: @Composable () -> Unit = {
    Icon(painter = painterResource(R.drawable.outline_history), contentDescription =
        stringResource(R.string.button_view_history))
  }

  /**
   * Unlike the other icons, this description is a fixed literal, not a string resource.
   */
  internal val backIcon: @Composable () -> Unit = {
    Icon(painter = painterResource(R.drawable.outline_arrow_back), contentDescription =
        "Back")
  }

  internal val settingsIcon: @Composable () -> Unit = {
    Icon(painter = painterResource(R.drawable.outline_settings), contentDescription =
        stringResource(R.string.settings_title))
  }

  internal val addContactsIcon: @Composable () -> Unit = {
    Icon(painter = painterResource(R.drawable.outline_person_add), contentDescription =
        stringResource(R.string.button_add_contacts))
  }
}
