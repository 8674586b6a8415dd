/*
 * Runs the app's user journeys under Robolectric by feeding script lines to a Phone, whose
 * reported lines collect in log. Most tests start from onboarded, which walks onboarding to the
 * main screen, or from connected, which also connects both contacts. Checks look at the screen's
 * text lines, the log, what Sms.peers received, and the rows Room holds.
 */
package com.rentevel.dubster.nightblast

import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import phone.Phone
import phone.PhoneSmsManager
import phone.RingtoneStandIn
import phone.Sms

/** The app's jobs, run as a user would on the phone stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PhoneSmsManager::class, RingtoneStandIn::class])
class JobsTest {
    /**
     * Every line the Phone passes to its callback, in order; tests search it for sent texts,
     * sounds and started activities.
     */
    private val log = mutableListOf<String>()
    private val ann = "+15550001111"
    private val bob = "+15550002222"

    private fun Phone.script(vararg lines: String) = lines.forEach { run(it) }

    /**
     * True when any screen line contains text, unlike screen().contains, which needs a whole line
     * to match.
     */
    private fun Phone.shows(text: String) = screen().any { text in it }

    private fun onboarded() = Phone { log += it }.apply {
        // After the two grants and the overlay, the first Next reaches the ready page and the
        // second leaves onboarding, as the first test traces.
        script("contact Ann Lee $ann", "contact Bob Stone $bob", "peer $ann", "peer $bob",
            "tap Next", "tap Grant", "allow", "tap Grant", "allow", "overlay", "tap Next", "tap Next")
    }

    /**
     * Connecting texts both contacts; as the connecting test shows, Ann's answer is then stored as
     * a verified key.
     */
    private fun connected() = onboarded().apply { script("tap Connect to contacts", "tap Ann Lee", "tap Bob Stone", "tap Back") }

    private fun keyDao() = nightblastDatabase(RuntimeEnvironment.getApplication()).keyDao()

    @Test
    fun onboardingGatesNextCreatesTheKeyAndIsRememberedAcrossRestart() {
        val phone = Phone { log += it }
        assertTrue(phone.shows("Welcome to Nightblast"))
        phone.script("tap Next", "tap Grant", "deny")
        // After one denial all three Grant buttons can still be tapped. Two allows then leave only
        // the overlay, so Next stays disabled.
        assertEquals(3, phone.screen().count { it.startsWith("Grant [tap]") })
        phone.script("tap Grant", "allow", "tap Grant", "allow")
        assertTrue(phone.screen().contains("Next [disabled]"))
        phone.script("overlay")
        assertEquals(3, phone.screen().count { it.startsWith("Granted") })
        phone.script("tap Next")
        assertTrue(phone.shows("Everything is ready"))
        assertNotNull(phone.keyStore.pairs[myKeyAlias])
        phone.script("tap Next", "restart")
        assertTrue(phone.shows("Choose recipients"))
    }

    @Test
    fun connectingTextsTheRequestAndOurKeyAndStoresTheAnswer() {
        val phone = connected()
        assertTrue(log.any { it.startsWith("SMS to $ann") && connectMarker in it })
        val ourKey = android.util.Base64.encodeToString(phone.keyStore.pairs[myKeyAlias]!!.public.encoded, android.util.Base64.NO_WRAP)
        // The peer holds our public key in the same Base64 NO_WRAP form that sendPublicKey texts.
        assertEquals(ourKey, Sms.peers[ann]!!.keyForUs)
        assertEquals(true, runBlocking { keyDao().findByNumber(ann) }?.verified)
        assertTrue(phone.screen().contains("Ann Lee | $ann [tap]"))
    }

    @Test
    fun aConnectRequestIsAnsweredWithOurKey() {
        // The marker sits mid-text; handleText matches connect requests with contains, not as a
        // prefix.
        onboarded().script("sms +15550003333 Hello $connectMarker")
        assertTrue(log.any { it.startsWith("SMS to +15550003333") && keyMarker in it })
    }

    @Test
    fun anAlertGoesEncryptedToEachRecipientAndAFailedOneIsRetried() {
        val phone = connected()
        phone.script("tap Ann Lee", "tap Bob Stone", "tap Vibrations and sound", "type Meet me at the gate", "fail-next-send", "tap Send")
        // The two sends run side by side, so either one may be the one that fails
        val alert = listOf(1 to "Meet me at the gate")
        // sortedBy isEmpty puts the recipient that got the alert first, since false sorts before
        // true, so the check holds whichever send failed.
        assertEquals(listOf(alert, emptyList()), listOf(ann, bob).map { Sms.peers[it]!!.alerts.toList() }.sortedBy { it.isEmpty() })
        assertTrue(phone.shows("Retry"))
        phone.script("tap Retry")
        // Each peer now holds exactly one alert, so Retry resent only to the recipient that
        // failed.
        assertEquals(listOf(alert, alert), listOf(ann, bob).map { Sms.peers[it]!!.alerts })
        assertFalse(phone.shows("Retry"))
        phone.script("tap Exit")
        assertTrue(phone.screen().contains("Message [tap]"))
    }

    @Test
    fun theCounterShowsPast400Characters() {
        val phone = connected()
        phone.script("tap Ann Lee", "type " + "a".repeat(420))
        assertTrue(phone.screen().contains("20"))
        phone.script("type " + "a".repeat(441))
        assertTrue(phone.screen().contains("Send [disabled]"))
    }

    @Test
    fun aChangedKeyIsNamedUntilItIsMarkedVerified() {
        val phone = connected()
        phone.script("peer-newkey $bob")
        assertTrue(phone.shows("Bob Stone's encryption key has changed"))
        assertEquals(false, runBlocking { keyDao().findByNumber(bob) }?.verified)
        phone.script("tap They sent it")
        assertFalse(phone.shows("encryption key has changed"))
        assertEquals(true, runBlocking { keyDao().findByNumber(bob) }?.verified)
    }

    @Test
    fun aReceivedAlertOpensTheAlertScreenAndGoesToHistory() {
        val phone = connected()
        phone.script("peer-alert $ann 1 Fire")
        assertTrue(phone.shows("Sent by Ann Lee"))
        assertTrue(log.containsAll(listOf("  vibration starts", "  alarm sound starts")))
        phone.script("tap Silence")
        assertTrue(log.containsAll(listOf("  vibration stops", "  alarm sound stops")))
        // Bob's key is now unverified and his alert has priority 0, so it vibrates without a
        // second alarm, as the count below checks.
        phone.script("tap Close", "peer-newkey $bob", "peer-alert $bob 0 Call me")
        assertTrue(phone.shows("Call me"))
        assertTrue(phone.shows("key has changed"))
        assertEquals(1, log.count { it == "  alarm sound starts" })
        phone.script("tap Close", "tap History")
        // History rows are the lines with a comma, a space, four digits and a space, as a
        // formatted date gives. Bob's newer alert comes first.
        val rows = phone.screen().filter { Regex(", \\d{4} ").containsMatchIn(it) }
        assertTrue(rows[0].startsWith("Bob Stone") && rows[1].startsWith("Ann Lee"))
        phone.script("tap Ann Lee")
        assertTrue(phone.shows("Fire"))
    }

    @Test
    fun aTextThatDoesNotDecryptIsNoAlert() {
        val phone = onboarded()
        // These fields are not sealed with our key, so decryptAlert throws and runCatching gives
        // null. handleText then returns before storing or showing anything.
        phone.script("sms $ann ${alertMarker}1:AAAA:AAAA:AAAA")
        assertFalse(log.any { "Alert screen opens" in it })
        assertTrue(phone.shows("Choose recipients"))
    }

    @Test
    fun settingsShowTheVersionAndOpenTheLicence() {
        val phone = onboarded()
        phone.script("tap Settings")
        assertTrue(phone.screen().contains(BuildConfig.VERSION_NAME))
        phone.script("tap Andromeda")
        // Settings passes the licence string itself to ACTION_VIEW, so the logged start carries
        // that address.
        assertTrue(log.contains("  starts activity: ${Intent.ACTION_VIEW} https://creativecommons.org/licenses/by/4.0/"))
        phone.script("tap Back")
        assertTrue(phone.shows("Choose recipients"))
    }

    @Test
    fun aVersion1DatabaseOpensWithItsKeysVerified() {
        val context = RuntimeEnvironment.getApplication()
        // Builds a version 1 file by hand whose public_keys has no verified column; after a Phone
        // opens the app, the old row has to read as verified.
        SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("nightblast.db").apply { parentFile!!.mkdirs() }, null).use {
            it.execSQL("CREATE TABLE `public_keys` (`phone_number` TEXT NOT NULL, `public_key` TEXT NOT NULL, PRIMARY KEY(`phone_number`))")
            it.execSQL("CREATE TABLE `alert_history` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `phone_number` TEXT NOT NULL, `priority` INTEGER NOT NULL, `message` TEXT NOT NULL, `time` INTEGER NOT NULL)")
            it.execSQL("INSERT INTO public_keys VALUES (?, ?)", arrayOf(ann, "KEY"))
            it.version = 1
        }
        Phone { log += it }
        assertEquals(Key(ann, "KEY", true), runBlocking { keyDao().findByNumber(ann) })
    }

    @Test
    fun historyComesBackNewestFirst() {
        Phone { log += it }
        val dao = nightblastDatabase(RuntimeEnvironment.getApplication()).alertHistoryDao()
        // insert blocks its thread, and by default Room rejects blocking queries on the main
        // thread, which is the test thread under Robolectric.
        runBlocking(Dispatchers.IO) {
            dao.insert(AlertHistory(phoneNumber = ann, priority = 1, message = "old", time = 100))
            dao.insert(AlertHistory(phoneNumber = bob, priority = 0, message = "new", time = 200))
        }
        // getAll orders by time descending, so 200 comes before 100.
        assertEquals(listOf("new", "old"), runBlocking { dao.getAll() }.map { it.message })
    }
}
