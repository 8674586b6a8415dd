/*
 * Stand-in for the phone's SMS service and for the phones at the other end. PhoneSmsManager
 * shadows SmsManager: each text the app sends is kept in outbox until Sms.flush() prints it,
 * hands it to the peer phone that owns its number and fires its sent PendingIntents. Incoming
 * texts are real 3GPP SMS-DELIVER PDUs, one per part as a network splits a long text, delivered
 * together in one SMS_RECEIVED broadcast. A Peer is a second phone with its own key pair that
 * answers as the app does, through the app's own format code.
 */
package phone

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import android.telephony.SmsManager
import android.util.Base64
import com.rentevel.dubster.nightblast.alertMarker
import com.rentevel.dubster.nightblast.connectMarker
import com.rentevel.dubster.nightblast.decryptAlert
import com.rentevel.dubster.nightblast.encryptAlert
import com.rentevel.dubster.nightblast.keyMarker
import java.io.ByteArrayOutputStream
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.util.concurrent.ConcurrentLinkedQueue
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSmsManager

@Implements(SmsManager::class)
class PhoneSmsManager : ShadowSmsManager() {
    @Implementation
    override fun sendTextMessage(destinationAddress: String, scAddress: String?, text: String, sentIntent: PendingIntent?, deliveryIntent: PendingIntent?) {
        Sms.outbox.add(Sms.Outgoing(destinationAddress, listOf(text), listOfNotNull(sentIntent)))
    }

    @Implementation
    override fun sendMultipartTextMessage(destinationAddress: String, scAddress: String?, parts: ArrayList<String>, sentIntents: ArrayList<PendingIntent>?, deliveryIntents: ArrayList<PendingIntent>?) {
        Sms.outbox.add(Sms.Outgoing(destinationAddress, parts.toList(), sentIntents?.filterNotNull() ?: emptyList()))
    }

    /** Splits text as the network does: 160 GSM 7-bit characters, or 153 a part; 70 or 67 in UCS-2. */
    @Implementation
    fun divideMessage(text: String): ArrayList<String> {
        val (single, part) = if (text.all { it in gsmAlphabet }) 160 to 153 else 70 to 67
        return ArrayList(if (text.length <= single) listOf(text) else text.chunked(part))
    }

    private companion object {
        // GSM 03.38 default alphabet
        const val gsmAlphabet = "@£$¥èéùìòÇ\nØø\rÅåΔ_ΦΓΛΩΠΨΣΘΞÆæßÉ !\"#¤%&'()*+,-./0123456789:;<=>?¡ABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÑÜ§¿abcdefghijklmnopqrstuvwxyzäöñüà"
    }
}

class Peer(val number: String) {
    var keyPair: KeyPair = newKeyPair()
    // The public key that our app sent this phone
    var keyForUs: String? = null
    val alerts = mutableListOf<Pair<Int, String>>()

    fun newKeyPair(): KeyPair = KeyPairGenerator.getInstance("RSA", "SunRsaSign").apply { initialize(2048) }.generateKeyPair()

    fun keyText() = keyMarker + Base64.encodeToString(keyPair.public.encoded, Base64.NO_WRAP)

    fun receive(context: Context, text: String) {
        when {
            text.contains(connectMarker) -> Sms.deliver(context, number, keyText())
            text.startsWith(keyMarker) -> keyForUs = text.removePrefix(keyMarker)
            text.startsWith(alertMarker) -> {
                val alert = decryptAlert(keyPair.private, text)
                alerts.add(alert)
                Sms.log("peer $number decrypts alert of priority ${alert.first}: ${alert.second}")
            }
        }
    }

    fun sendAlert(context: Context, priority: Int, text: String) =
        Sms.deliver(context, number, encryptAlert(keyForUs ?: error("peer $number holds no key of ours"), text, priority))
}

object Sms {
    class Outgoing(val number: String, val parts: List<String>, val sentIntents: List<PendingIntent>)

    val outbox = ConcurrentLinkedQueue<Outgoing>()
    val peers = mutableMapOf<String, Peer>()
    var failNextSend = false
    var log: (String) -> Unit = ::println
    private var reference = 0

    /** Sends every text in the outbox: prints it, reports its parts' results and hands it to its peer. */
    fun flush(context: Context): Boolean {
        var sent = false
        while (true) {
            val message = outbox.poll() ?: return sent
            sent = true
            val code = if (failNextSend) SmsManager.RESULT_ERROR_GENERIC_FAILURE else Activity.RESULT_OK
            val text = message.parts.joinToString("")
            log("SMS to ${message.number} (${message.parts.size} part(s))${if (failNextSend) " FAILS" else ""}: ${text.take(120)}${if (text.length > 120) "…" else ""}")
            message.sentIntents.forEach { it.send(context, code, null) }
            if (failNextSend) failNextSend = false else peers[message.number]?.receive(context, text)
        }
    }

    /** Delivers text from number to the app as a network would: one SMS-DELIVER PDU per part. */
    fun deliver(context: Context, number: String, text: String) {
        val parts = if (text.length <= 70) listOf(text) else text.chunked(67)
        reference = (reference + 1) % 256
        val pdus = parts.mapIndexed { index, part -> deliverPdu(number, part, if (parts.size > 1) intArrayOf(reference, parts.size, index + 1) else null) }
        log("SMS from $number (${parts.size} part(s)): ${text.take(120)}${if (text.length > 120) "…" else ""}")
        context.sendBroadcast(Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", pdus.toTypedArray<Any>())
            .putExtra("format", "3gpp"))
    }

    /** An SMS-DELIVER PDU (3GPP TS 23.040) in UCS-2, with a concatenation header when part is given. */
    private fun deliverPdu(number: String, text: String, part: IntArray?): ByteArray {
        val pdu = ByteArrayOutputStream()
        pdu.write(0) // no service centre address
        pdu.write(if (part != null) 0x44 else 0x04) // SMS-DELIVER, no more messages, user data header
        val digits = number.filter { it.isDigit() }
        pdu.write(digits.length)
        pdu.write(if (number.startsWith("+")) 0x91 else 0x81)
        pdu.write(semiOctets(digits))
        pdu.write(0) // protocol identifier
        pdu.write(0x08) // UCS-2
        pdu.write(semiOctets("26122412000000"))
        val header = part?.let { byteArrayOf(5, 0, 3, it[0].toByte(), it[1].toByte(), it[2].toByte()) } ?: ByteArray(0)
        val body = text.toByteArray(Charsets.UTF_16BE)
        pdu.write(header.size + body.size)
        pdu.write(header)
        pdu.write(body)
        return pdu.toByteArray()
    }

    private fun semiOctets(digits: String): ByteArray {
        val padded = if (digits.length % 2 == 1) digits + "F" else digits
        return ByteArray(padded.length / 2) { ((padded[2 * it + 1].digitToInt(16) shl 4) or padded[2 * it].digitToInt(16)).toByte() }
    }
}
