package com.rentevel.dubster.nightblast

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the sent result of each part of an alert and, once all parts of a recipient's alert
 * have one, reports the recipient as finished on SmsEventBus.
 */
class SmsSentReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val number = intent.getStringExtra("NUMBER") ?: return
        val results = (partResults[number] ?: emptyList()) + (resultCode == Activity.RESULT_OK)
        partResults[number] = results
        if (results.size >= intent.getIntExtra("PARTS", 1)) {
            partResults.remove(number)
            SmsEventBus.updateStatus(SmsEventBus.events.value + (number to SmsStatus(false, results.all { it })))
        }
    }

    companion object {
        // Results so far of the alert being sent to each number
        val partResults = mutableMapOf<String, List<Boolean>>()
    }
}
