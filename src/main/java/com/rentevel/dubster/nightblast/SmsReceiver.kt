/*
 * Handles Nightblast texts: a connect request is answered with our public key, a public key is
 * stored for its sender, and an alert is decrypted, kept in the history and shown on the Alert
 * screen. The parts of a long text are joined by sender before they are read.
 */
package com.rentevel.dubster.nightblast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import java.security.PrivateKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SmsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
        val texts = linkedMapOf<String, String>()
        for (part in Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
            val sender = part.originatingAddress ?: continue
            texts[sender] = (texts[sender] ?: "") + part.messageBody
        }
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                for ((sender, text) in texts) handleText(context.applicationContext, sender, text)
            } finally {
                pending.finish()
            }
        }
    }
}

private suspend fun handleText(context: Context, sender: String, text: String) {
    val database = nightblastDatabase(context)
    when {
        text.contains(connectMarker) -> sendPublicKey(context, sender)
        text.startsWith(keyMarker) -> {
            val publicKey = text.removePrefix(keyMarker)
            val stored = database.keyDao().findByNumber(sender)
            // A key is trusted when it is the first one or the same as before.
            database.keyDao().upsertKey(Key(sender, publicKey, stored == null || stored.publicKey == publicKey))
            ReloadBus.reload.tryEmit(Unit)
        }
        text.startsWith(alertMarker) -> {
            // A text that does not decrypt with our key is not shown as an alert.
            val (priority, message) = runCatching { decryptAlert(ownKeyStore().getKey(myKeyAlias, null) as PrivateKey, text) }.getOrNull() ?: return
            database.alertHistoryDao().insert(AlertHistory(phoneNumber = sender, priority = priority, message = message, time = System.currentTimeMillis() / 1000))
            val intent = Intent(context, Alert::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.putExtra("MESSAGE", message)
            intent.putExtra("SENDER", sender)
            intent.putExtra("PRIORITY", priority)
            context.startActivity(intent)
        }
    }
}
