package com.rentevel.dubster.nightblast

/**
 * A stored alert as the history shows it: the sender's contact name and the formatted time.
 */
data class AlertHistoryWithMoreData(
    val id: Int,
    val phoneNumber: String,
    val contactName: String,
    val priority: Int,
    val message: String,
    val time: String
)
