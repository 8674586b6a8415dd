/*
 * A Compose screen for sending an alert message. The user picks recipients from contacts that have
 * a public key, chooses a priority and types the text. SendMessage holds the selected numbers, the
 * priority and the text, and sends by calling sendMessage once per selected number. It then opens
 * SendingDialog, which reads per-number status from SmsEventBus, offers a retry for failed sends
 * and only allows exit once every listed contact has stopped sending. Dismissing the dialog clears
 * the bus status, the selection, the priority and the text. UnverifiedUsersWarning lists contacts
 * whose verified flag is false and marks them all verified through markUserVerified.
 */
package com.rentevel.dubster.nightblast

import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.input.clearText
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ButtonGroup
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardColors
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.rentevel.dubster.nightblast.ui.theme.NightblastTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Root screen composable. sendMessage receives (recipient number, trimmed text, priority), and the
 * screen calls it once per recipient. loadingContacts only suppresses the empty-state prompt while
 * contacts are still loading.
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun SendMessage(
    sendMessage: (String, String, Int) -> Unit,
    contacts: List<Contact>,
    loadingContacts: Boolean,
    openConnectDialog: () -> Unit,
    markUserVerified: suspend (Contact) -> Unit,
    modifier: Modifier = Modifier
) {
    // Set to true after a send; only the dismiss callback passed to SendingDialog sets it back to
    // false.
    val showDialog = remember { mutableStateOf(false) }
    val textState = rememberTextFieldState()
    val resources = LocalResources.current
    // Holds contact numbers rather than Contact objects, so selection, sending and the dialog's
    // contact lookup are all keyed by number.
    val recipients = remember { mutableStateOf(listOf<String>()) }
    // Recomputed on every recomposition from the current contacts list, so the warning disappears
    // once the caller supplies contacts with verified set.
    val unverifiedContacts = contacts.filter { contact -> !contact.verified }
    val context = LocalContext.current

    // Priority state: 0 = JustVibrations, 1 = VibrationsAndSound
    val priority = remember { mutableIntStateOf(1) }

    BoxWithConstraints(modifier
        .fillMaxSize()
        .imePadding()) {
        // maxHeight is measured after imePadding, so the cap shrinks while the keyboard is open;
        // for example, 800dp available gives a 280dp limit for both the warning card and the text
        // field.
        val maxField = 0.35f * maxHeight
        Column(
            Modifier
                .fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            AnimatedVisibility(unverifiedContacts.isNotEmpty()) {
                UnverifiedUsersWarning(
                    unverifiedUsers = unverifiedContacts,
                    markVerified = {
                        CoroutineScope(Dispatchers.IO).launch {
                            // Iterates the list captured when this lambda was built and calls
                            // markUserVerified for each contact in turn, inside one coroutine.
                            for (contact in unverifiedContacts)
                                markUserVerified(contact)
                        }
                    },
                    modifier = Modifier
                        .heightIn(max = maxField)
                        .verticalScroll(rememberScrollState())
                )
            }
            Text(
                stringResource(R.string.choose_recipients),
                style = MaterialTheme.typography.headlineSmall
            )
            // Shows the connect prompt only once loading has finished and no contact has a public
            // key, so the prompt does not flash while contacts are arriving.
            if (contacts.none { contact -> contact.hasPublicKey } && !loadingContacts) {
                Text(stringResource(R.string.no_connections_yet))
                Button(
                    onClick = { openConnectDialog() },

                    ) {
                    Text(stringResource(R.string.connect_recipients))
                }

            }

            Column(
                Modifier
                    .verticalScroll(rememberScrollState())
                    .weight(1f)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                // Only contacts with a public key can be chosen, sorted by name. Because selection
                // is by number, two contacts sharing a number would toggle together.
                for (contact in contacts.filter { contact -> contact.hasPublicKey }.sortedBy { contact -> contact.name }) {
                    // Each click toggles the number: it is removed if already present, otherwise
                    // appended, so the list never holds duplicates.
                    val selected = recipients.value.contains(contact.number)
                    ContactRow(
                        contact,
                        selected,
                        Modifier.selectable(
                            selected = selected,
                            role = Role.Checkbox,
                            onClick = {
                                if (recipients.value.contains(contact.number))
                                    recipients.value = recipients.value.filter { number -> number != contact.number }
                                else
                                    recipients.value += contact.number
                            },
                        )
                    )
                }
            }
            // The two toggleable items act as a radio pair, because each one's onCheckedChange
            // sets its own value regardless of the checked argument.
            ButtonGroup(
                overflowIndicator = {}
            ) {
                toggleableItem(
                    checked = priority.intValue == 0,
                    label = resources.getString(R.string.priority_just_vibrations),
                    onCheckedChange = { priority.intValue = 0 },
                )
                toggleableItem(
                    checked = priority.intValue == 1,
                    label = resources.getString(R.string.priority_vibrations_and_sound),
                    onCheckedChange = { priority.intValue = 1 },
                )
            }
            Row(
                verticalAlignment = Alignment.Bottom,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                TextField(
                    state = textState,
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(max = maxField),
                    placeholder = { Text(stringResource(R.string.message)) }
                )
                Column(
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Messages may run 40 characters past the 400 soft limit. The counter appears
                    // only above 400 and shows what remains of 440, clamped at 0. For example, 420
                    // characters shows 20, and 450 characters shows 0 in the error colour. It
                    // counts the untrimmed text.
                    val limit = 400
                    val bufferLimit = 40
                    val currentLength = textState.text.length
                    if (currentLength > limit) {
                        Text(
                            (bufferLimit+limit - currentLength).coerceAtLeast(0).toString(),
                            color = if (currentLength > bufferLimit+limit) MaterialTheme.colorScheme.error else Color.Unspecified
                        )
                    }
                    FilledIconButton(
                        onClick = {
                            val trimmedText = textState.text.toString().trim()
                            if (trimmedText.length <= bufferLimit+limit) { // Only send if within limit
                                // The same text and priority go to every selected number, and the
                                // dialog opens right after all calls are made.
                                for (recipient in recipients.value)
                                    sendMessage(recipient, trimmedText, priority.intValue)
                                showDialog.value = true
                                Toast.makeText(
                                    context,
                                    resources.getString(R.string.toast_sending_alert),
                                    Toast.LENGTH_SHORT
                                ).show()
                            } else {
                                Toast.makeText(
                                    context,
                                    resources.getString(R.string.toast_message_is_too_long),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        },
                        enabled = textState.text.toString().trim().length <= bufferLimit+limit && recipients.value.isNotEmpty()
                    ) {
                        Icon(Icons.AutoMirrored.Filled.Send, stringResource(R.string.send))
                    }
                }
            }
        }
    }
    if (showDialog.value) {
        // Resolves selected numbers back to contacts. A selected number whose contact has left the
        // list gets no row in the dialog.
        val contactsInDialog = contacts.filter { contact -> recipients.value.contains(contact.number) }
        // The retry callback re-reads the current field text and priority, which stay untouched
        // until dismiss clears them.
        SendingDialog(
            contactsInDialog,
            { number ->
                sendMessage(number, textState.text.toString().trim(), priority.intValue)
            },
            {
                showDialog.value = false
                // Emptying the status map first means the next dialog does not start with statuses
                // left over from this send.
                SmsEventBus.updateStatus(mapOf())
                recipients.value = listOf()
                priority.intValue = 1
                textState.clearText()
            }
        )
    }
}

/**
 * An error-coloured card that names each unverified user and offers one button that calls
 * markVerified for the whole list.
 */
@Composable
fun UnverifiedUsersWarning(
    unverifiedUsers: List<Contact>,
    markVerified: () -> Unit,
    modifier: Modifier = Modifier
) {
    Card(
        modifier
            .fillMaxWidth(),
        colors = CardColors(
            MaterialTheme.colorScheme.errorContainer,
            MaterialTheme.colorScheme.onErrorContainer,
            MaterialTheme.colorScheme.errorContainer,
            MaterialTheme.colorScheme.onErrorContainer,
        )
    ) {
        Column(
            modifier = Modifier
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(
                stringResource(R.string.change_in_encryption_keys_alert_title),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineSmall
            )
            for (user in unverifiedUsers) {
                // The user's name fills both format arguments of the warning string.
                Text(stringResource(R.string.unverified_user_warning_message, user.name, user.name))
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                TextButton(
                    onClick = { markVerified() },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.errorContainer,
                        contentColor = MaterialTheme.colorScheme.onErrorContainer,
                    )
                ) {
                    Text(stringResource(R.string.users_verified_resume))
                }
            }
        }
    }
}

/**
 * Shows one row per contact with its live send status. The dialog cannot be closed until every
 * contact has a status whose sending flag is false.
 */
@Composable
fun SendingDialog(
    contacts: List<Contact>,
    retry: (String) -> Unit,
    dismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Map from contact number to status, collected only while the lifecycle is at least started.
    val sendingState by SmsEventBus.events.collectAsStateWithLifecycle()
    val sentToEveryone = remember { mutableStateOf(false) }
    LaunchedEffect(sendingState) {
        // A contact with no entry yet counts as unfinished. With an empty contacts list, all()
        // returns true and exit is enabled at once.
        sentToEveryone.value = contacts.all { contact -> sendingState[contact.number]?.sending == false }
    }

    // Outside taps and back presses are ignored until sending finishes. There is no confirm
    // button, so the Exit dismiss button is the only way out.
    AlertDialog(
        onDismissRequest = {
            if (sentToEveryone.value)
                dismiss()
        },
        confirmButton = { },
        dismissButton = {
            Button(
                onClick = { dismiss() },
                enabled = sentToEveryone.value,
            ) {
                Text(stringResource(R.string.exit))
            }
        },
        title = { Text(stringResource(R.string.sending)) },
        text = {
            Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                for (contact in contacts) {
                    val status = sendingState[contact.number]
                    // A missing status counts as not successful and still waiting. For example, a
                    // just-retried number with its entry removed shows as waiting again.
                    val success = status?.success == true
                    val waiting = status?.sending ?: true
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {

                        // Success is passed in the selected position of ContactRow, and waiting as
                        // its last argument.
                        ContactRow(
                            contact,
                            success,
                            Modifier.weight(2f),
                            waiting
                        )
                        // The retry button appears only for a finished send whose status says it
                        // failed.
                        if (status != null && !status.success && !status.sending) {
                            Button(
                                onClick = {
                                    val map = SmsEventBus.events.value.toMutableMap()
                                    map.remove(contact.number)
                                    SmsEventBus.updateStatus(map)
                                    retry(contact.number)
                                },
                                Modifier.weight(1f)
                            ) {
                                Text(stringResource(R.string.retry))
                            }
                        }
                    }
                }
            }
        }
    )
}


/**
 * The preview renders only an empty NightblastTheme, because SendMessage needs callbacks and
 * contacts.
 */
@Preview(showBackground = true)
@Composable
fun SendMessagePreview() {
    NightblastTheme {

    }
}
