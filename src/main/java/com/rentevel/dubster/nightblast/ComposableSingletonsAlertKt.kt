/*
 * Keeps composable lambdas as singleton values so each is created once and can be passed by
 * reference wherever the same content is needed.
 */
package com.rentevel.dubster.nightblast

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

object ComposableSingletonsAlertKt {
    /**
     * Emits no UI and can fill a required composable slot.
     */
    internal val emptySlot: @Composable () -> Unit = {
    }

    /**
     * The content description is a fixed English string, not a string resource.
     */
    internal val closeIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.outline_close),
            contentDescription = "Close"
        )
    }

    /**
     * The RowScope receiver means this runs only inside a row-style scope.
     */
    internal val silenceLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.alert_silence_alert_button_text))
    }

    // Sample popup content with no-op callbacks.
    internal val popupSample: @Composable () -> Unit = {
        Popup(
            "The neighbors are trying to eat all my hot dogs!",
            "+15555555555",
            {},
            true,
            {},
            null
        )
    }
}
