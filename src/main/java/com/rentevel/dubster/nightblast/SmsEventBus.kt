package com.rentevel.dubster.nightblast

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Send state of one recipient: sending stays true until every part has a result, and success is
 * true when all parts were sent.
 */
data class SmsStatus(val sending: Boolean, val success: Boolean)

// App-wide send status, keyed by recipient number
object SmsEventBus {
    private val status = MutableStateFlow<Map<String, SmsStatus>>(emptyMap())
    val events: StateFlow<Map<String, SmsStatus>> = status

    fun updateStatus(map: Map<String, SmsStatus>) {
        status.value = map
    }
}
