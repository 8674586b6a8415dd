/*
 * Holds ready-made composable lambdas as fields: row-scoped button labels, dialog and text-field
 * text, a send icon, a button-group overflow indicator, an empty slot and a rendering of
 * SendMessage with sample data. Each lambda is created once when its object is initialized, so
 * every caller that reads a field gets the same instance instead of building a new lambda.
 */
package com.rentevel.dubster.nightblast

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.ButtonGroupDefaults
import androidx.compose.material3.ButtonGroupMenuState
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsKt {
  /**
   * Groups the lambdas under one nested object.
   */
  internal object HomeKt {
    internal val addContactsLabel:
        @Composable RowScope.() -> Unit =
        { Text(text = stringResource(id = R.string.button_add_contacts)) }

    internal val retryLabel:
        @Composable RowScope.() -> Unit =
        { Text(text = stringResource(id = R.string.button_retry)) }

    /**
     * The label is a literal string rather than a resource lookup, so it does not change with the
     * app's locale.
     */
    internal val closeLabel:
        @Composable RowScope.() -> Unit =
        { Text(text = "Close") }

    internal val markAsVerifiedLabel:
        @Composable RowScope.() -> Unit =
        { Text(text = stringResource(id = R.string.button_mark_as_verified)) }

    internal val sendingAlertTitle: @Composable () -> Unit = {
      Text(text = stringResource(id = R.string.sending_alert_dialog_title))
    }

    internal val messagePlaceholder:
        @Composable () -> Unit =
        { Text(text = stringResource(id = R.string.text_field_message_placeholder)) }

    /**
     * The content description comes from resources, so accessibility services announce the send
     * action.
     */
    internal val sendIcon:
        @Composable () -> Unit =
        {
          Icon(
              painter = painterResource(id = R.drawable.outline_send),
              contentDescription = stringResource(id = R.string.send_button_content_description),
          )
        }

    /**
     * Forwards the menu state it is given, unchanged, to the default overflow indicator.
     */
    internal val overflowIndicator:
        @Composable (ButtonGroupMenuState) -> Unit =
        { menuState ->
          ButtonGroupDefaults.OverflowIndicator(menuState = menuState)
        }

    /**
     * Draws nothing, for a slot that must still receive a composable.
     */
    internal val emptySlot: @Composable () -> Unit = {}

    // SendMessage with fixed demo contacts and no-op callbacks.
    internal val sendMessageSample: @Composable () -> Unit = {
      com.rentevel.dubster.nightblast.SendMessage(
          sendMessage = { _, _, _ -> },
          contacts =
          listOf(
              Contact("DEMO", "Demo User", "+15555555555", true, null, "(555) 555-5555", true),
              Contact("DEMO2", "Demo User 2", "+15555555556", true, null, "(555) 555-5556", false),
          ),
          loadingContacts = false,
          openConnectDialog = {},
          markUserVerified = { _ -> },
      )
    }
  }

  object OnboardingKt {
    /**
     * The RowScope receiver lets this be passed wherever row-scoped content is expected; the label
     * comes before the forward arrow.
     */
    val nextLabel: @Composable RowScope.() -> Unit = {
        Row(
          verticalAlignment = Alignment.Top,
          horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
          Text("Next")
          // A null content description leaves the icon unlabeled for accessibility, so the text
          // beside it carries the meaning.
          Icon(painterResource(R.drawable.outline_arrow_forward), null)
        }
      }


    val previousLabel: @Composable RowScope.() -> Unit = {
        Row(
          verticalAlignment = Alignment.Top,
          horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
          Icon(painterResource(R.drawable.outline_arrow_back), null)

          Text("Previous")
        }
      }


    /**
     * Each argument is an empty lambda, so any callback the screen fires does nothing.
     */
    val onboardingSample: @Composable () -> Unit = {
        Onboarding({}, {})
      }


    val onboardingTwoSample: @Composable () -> Unit = {
        OnboardingTwo({})
      }


    val onboardingGenerateKeySample: @Composable () -> Unit = {
        OnboardingGenerateKey({}, {}, {})
      }


    val onboardingFourSample: @Composable () -> Unit = {
        OnboardingFour()
      }

  }
}
