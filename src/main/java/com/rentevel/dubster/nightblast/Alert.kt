/*
 * Shows a received alert over whatever is on screen. Priority 1 plays the alarm sound and
 * vibrates, priority 0 only vibrates, until Silence or Close. The sender's name and key state are
 * looked up in the contacts and the key store.
 */
package com.rentevel.dubster.nightblast

import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.rentevel.dubster.nightblast.ui.theme.NightblastTheme

/**
 * SmsReceiver starts this activity as a new task. Sounds begin in onCreate and silence ends them,
 * and onDestroy calls silence too, so nothing keeps ringing after the screen goes away.
 */
class Alert : ComponentActivity() {
    private var ringtone: Ringtone? = null
    private var vibrator: Vibrator? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val message = intent.getStringExtra("MESSAGE") ?: ""
        val sender = intent.getStringExtra("SENDER") ?: ""
        // A missing PRIORITY extra counts as 1, so the alarm sounds as well.
        val priority = intent.getIntExtra("PRIORITY", 1)

        vibrator = getSystemService(Vibrator::class.java)
        // Timings alternate off and on: 0 ms off, 1000 ms on, 500 ms off. Repeat index 0 loops the
        // whole pattern until cancel, so every priority vibrates.
        vibrator?.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 1000, 500), 0))
        if (priority == 1) {
            // Only priority 1 gets a ringtone, so for 0 the field stays null and silence skips it.
            // getRingtone can give null, hence the safe calls.
            ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))
            ringtone?.play()
        }

        val keyDao = nightblastDatabase(this).keyDao()
        setContent {
            NightblastTheme {
                val senderName = remember { mutableStateOf<String?>(null) }
                // Starts true so no caution shows before the lookup ends.
                val verified = remember { mutableStateOf(true) }
                LaunchedEffect(sender) {
                    // A number with no stored key gives null here, which is not true, so it counts
                    // as unverified and the caution shows.
                    verified.value = keyDao.findByNumber(sender)?.verified == true
                    // Stays null when no contact has exactly this number, and Popup then shows the
                    // number itself.
                    senderName.value = fetchContacts(this@Alert, keyDao).find { it.number == sender }?.name
                }
                // Silence only stops sound and vibration and keeps the screen; Close does the same
                // and then finishes the activity.
                Popup(message, sender, ::silence, verified.value, { silence(); finish() }, senderName.value)
            }
        }
    }

    /**
     * Runs from Silence, from Close and again from onDestroy, so it may run twice on an already
     * stopped ringtone and vibrator.
     */
    private fun silence() {
        ringtone?.stop()
        vibrator?.cancel()
    }

    override fun onDestroy() {
        silence()
        super.onDestroy()
    }
}

/**
 * The alert card: who sent it, a caution when the sender's key is not verified, the message, and
 * the Silence and Close buttons.
 */
@Composable
fun Popup(message: String, sender: String, silence: () -> Unit, verified: Boolean, close: () -> Unit, senderName: String?, modifier: Modifier = Modifier) {
    Card(modifier.fillMaxWidth()) {
        Column(Modifier.padding(18.dp), Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.alert_box_sent_by, senderName ?: sender), Modifier.weight(1f), fontWeight = FontWeight.Bold)
                IconButton(close, content = ComposableSingletonsAlertKt.closeIcon)
            }
            if (!verified)
                Text(stringResource(R.string.caution_encryption_key_changed_popup), color = MaterialTheme.colorScheme.error)
            Text(message, style = MaterialTheme.typography.headlineSmall)
            Button(silence, Modifier.align(Alignment.End), content = ComposableSingletonsAlertKt.silenceLabel)
        }
    }
}
