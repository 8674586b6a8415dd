/*
 * Draws the settings page as one scrolling column. First comes a sounds section with a row for the
 * Andromeda sound: its licence text and a button that opens that licence in another app. Then
 * comes an about section with the open-source note and the build's version name.
 */
package com.rentevel.dubster.nightblast

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.net.toUri

/**
 * The sounds that the app uses with their licence, and what the app is.
 */
@Composable
fun Settings(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Read once because the same string is both the licence text shown and the URI that
    // ACTION_VIEW opens, so its wording has to stay an address.
    val license = stringResource(R.string.sounds_andromeda_license)
    // verticalScroll lets the page scroll when it is taller than the screen.
    Column(modifier.fillMaxWidth().verticalScroll(rememberScrollState()), Arrangement.spacedBy(12.dp)) {
        Text(stringResource(R.string.sounds), style = MaterialTheme.typography.headlineSmall)
        Text(stringResource(R.string.settings_sounds_summary))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(stringResource(R.string.sounds_andromeda), fontWeight = FontWeight.Bold)
                Text(license)
            }
            IconButton({ context.startActivity(Intent(Intent.ACTION_VIEW, license.toUri())) }) {
                Icon(painterResource(R.drawable.outline_open_in_new), stringResource(R.string.sounds_andromeda))
            }
        }
        Text(stringResource(R.string.about_nightblast), style = MaterialTheme.typography.headlineSmall)
        Text(stringResource(R.string.open_source), fontWeight = FontWeight.Bold)
        Text(stringResource(R.string.nightblast_open_source))
        Text(stringResource(R.string.version), fontWeight = FontWeight.Bold)
        // The versionName from the build, which the settings test compares against.
        Text(BuildConfig.VERSION_NAME)
    }
}
