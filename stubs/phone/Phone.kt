/*
 * Stand-in for a phone that runs Nightblast, under Robolectric: it registers the device
 * stand-ins (keystore, contacts, SMS), starts MainActivity, and runs a user's commands against
 * the screens through Compose's semantics, printing what a user of the phone would notice.
 * PhoneScript reads those commands from a file; the tests call the same commands directly.
 */
package phone

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.Vibrator
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone as PhoneNumbers
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.rentevel.dubster.nightblast.Alert
import com.rentevel.dubster.nightblast.MainActivity
import com.rentevel.dubster.nightblast.SmsEventBus
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

/**
 * Drives the app on an emulated device: the constructor resets the shared SMS and ringtone state,
 * clears the app's database field, registers the contacts provider and starts MainActivity. run()
 * reads one command and acts through the Compose semantics nodes of all attached windows, topmost
 * last, then calls idle(). idle() runs the main looper in 50 ms steps and lays out pending Compose
 * roots. Each step it also flushes the SMS outbox, opens started activities and closes finishing
 * Alert screens. It stops once the screen text and these steps have stayed unchanged for 20
 * rounds, or after 400 rounds, and then logs any change in toasts, vibration and alarm sound since
 * the last call.
 */
class Phone(val log: (String) -> Unit = ::println) {
    val app: Application = RuntimeEnvironment.getApplication()
    val keyStore = AndroidKeyStoreStandIn.install()
    private var main: ActivityController<MainActivity>
    private val alerts = mutableListOf<ActivityController<Alert>>()
    private var permissionRequest: Intent? = null
    private var toasts = 0
    private var vibrating = false
    private var sound = false

    init {
        Sms.outbox.clear()
        Sms.peers.clear()
        Sms.failNextSend = false
        Sms.log = log
        // Frames come every 16 ms of the looper's clock, as on a screen, not at once after each other
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        RingtoneStandIn.playing = false
        SmsEventBus.updateStatus(emptyMap())
        // A new phone has no database open yet
        Class.forName("com.rentevel.dubster.nightblast.DatabaseKt").getDeclaredField("database").apply { isAccessible = true }.set(null, null)
        // The SMS broadcast comes from the system, which holds the permission the receiver asks for
        shadowOf(app).grantPermissions(Manifest.permission.BROADCAST_SMS)
        Robolectric.setupContentProvider(ContactsStandIn::class.java, ContactsContract.AUTHORITY)
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
    }

    val activity: Activity get() = alerts.lastOrNull()?.get() ?: main.get()

    /** Runs one script line and prints what the phone shows afterwards. */
    fun run(line: String) {
        val words = line.trim().split(Regex("\\s+"))
        val rest = { n: Int -> words.drop(n).joinToString(" ") }
        when (words[0]) {
            "contact" -> contact(words.dropLast(1).drop(1).joinToString(" "), words.last())
            "show" -> screen().forEach { log("  $it") }
            "shot" -> shot(File(rest(1)))
            "tap" -> tap(rest(1))
            "type" -> type(rest(1))
            "allow" -> answerPermissions(true)
            "deny" -> answerPermissions(false)
            "overlay" -> overlay()
            "sms" -> Sms.deliver(app, words[1], rest(2))
            "peer" -> {
                Sms.peers[words[1]] = Peer(words[1])
                log("  ${words[1]} is a phone with its own key pair")
            }
            "peer-alert" -> peer(words[1]).sendAlert(app, words[2].toInt(), rest(3))
            "peer-newkey" -> peer(words[1]).run { keyPair = newKeyPair(); Sms.deliver(app, number, keyText()) }
            "fail-next-send" -> Sms.failNextSend = true
            "restart" -> restart()
            "wait" -> Unit
            else -> error("Unknown command: $line")
        }
        idle()
    }

    private fun peer(number: String) = Sms.peers[number] ?: error("$number is no peer; add it with: peer $number")

    fun contact(name: String, number: String) {
        app.contentResolver.insert(PhoneNumbers.CONTENT_URI, ContentValues().apply {
            put(PhoneNumbers.DISPLAY_NAME, name)
            put(PhoneNumbers.NUMBER, number)
        })
        log("  contact $name $number added")
    }

    /** Each window's Compose roots, bottom window first. */
    private fun roots(): List<ViewRootForTest> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(global.getMethod("getInstance").invoke(null)) as List<*>
        fun find(view: View): List<ViewRootForTest> = when (view) {
            is ViewRootForTest -> listOf(view)
            is ViewGroup -> (0 until view.childCount).flatMap { find(view.getChildAt(it)) }
            else -> emptyList()
        }
        return views.filterIsInstance<View>().filter { it.isAttachedToWindow }.flatMap(::find)
    }

    private fun nodes() = roots().flatMap { it.semanticsOwner.getAllSemanticsNodes(true) }

    private fun SemanticsNode.texts() = listOfNotNull(
        config.getOrNull(SemanticsProperties.EditableText)?.text,
        *(config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()).toTypedArray(),
        *(config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList()).toTypedArray())

    /** The texts and descriptions on screen, one control or text a line. */
    fun screen(): List<String> = nodes().mapNotNull { node ->
        val texts = node.texts().filter { it.isNotBlank() }
        if (texts.isEmpty()) null
        else texts.joinToString(" | ") + when {
            SemanticsProperties.Disabled in node.config -> " [disabled]"
            SemanticsActions.OnClick in node.config -> " [tap]"
            SemanticsActions.SetText in node.config -> " [field]"
            else -> ""
        }
    }

    fun tap(text: String) {
        // The topmost window first, and in it the first control from the top
        val controls = roots().reversed().flatMap { root -> root.semanticsOwner.getAllSemanticsNodes(true).filter { SemanticsActions.OnClick in it.config } }
        // The control is picked by its text and its click action is called directly, whereas a
        // real tap lands on a screen position and reaches whatever lies on top there. An exact
        // text match wins over one that only contains the text.
        val node = controls.firstOrNull { text in it.texts() } ?: controls.firstOrNull { node -> node.texts().any { it.contains(text) } }
            ?: error("Nothing to tap shows \"$text\"; the screen shows:\n" + screen().joinToString("\n"))
        // A disabled control makes this throw, whereas on a real phone tapping it does nothing.
        check(SemanticsProperties.Disabled !in node.config) { "\"$text\" is disabled" }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        log("  tapped \"$text\"")
    }

    fun type(text: String) {
        val fields = nodes().filter { SemanticsActions.SetText in it.config }
        val field = fields.find { it.config.getOrNull(SemanticsProperties.Focused) == true } ?: fields.singleOrNull()
            ?: error("No focused or only text field; there are ${fields.size}")
        // SetText replaces the field's whole content in one step, unlike a keyboard, which inserts
        // characters at the cursor into the text already there.
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        log("  typed ${text.length} characters")
    }

    /** Answers the pending runtime-permission request as the system's dialog does, with its activity result. */
    fun answerPermissions(allow: Boolean) {
        val request = permissionRequest ?: error("No permission request is pending")
        permissionRequest = null
        val names = request.getStringArrayExtra(permissionNames)!!
        // Every requested permission gets the same answer, whereas the system's dialog lets the
        // user grant or deny each one separately.
        if (allow) shadowOf(app).grantPermissions(*names)
        val result = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        shadowOf(main.get()).receiveResult(request, Activity.RESULT_OK,
            Intent().putExtra(permissionNames, names).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size) { result }))
        log("  ${if (allow) "allowed" else "denied"} ${names.joinToString()}")
    }

    fun overlay() {
        ShadowSettings.setCanDrawOverlays(true)
        main.pause().resume()
        log("  drawing over other apps allowed")
    }

    fun restart() {
        alerts.forEach { it.pause().stop().destroy() }
        alerts.clear()
        main.pause().stop().destroy()
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        log("  MainActivity restarted")
    }

    /** Writes a PNG of every window, the ones above centred on the one below. */
    fun shot(file: File) {
        val windows = roots().map { it.view.rootView }.distinct()
        val bottom = windows.first()
        val bitmap = Bitmap.createBitmap(bottom.width, bottom.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        for (window in windows) {
            canvas.save()
            canvas.translate((bottom.width - window.width) / 2f, (bottom.height - window.height) / 2f)
            window.draw(canvas)
            canvas.restore()
        }
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        log("  wrote ${file.path} (${bitmap.width}x${bitmap.height})")
    }

    /**
     * Runs the looper, the app's background work and the SMS network until nothing changes for a
     * while, then prints the toasts, started activities, vibration and sound.
     */
    fun idle() {
        var quiet = 0
        var last = emptyList<String>()
        for (round in 0 until 400) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // Robolectric draws no frames, and Compose lays out when it draws
            roots().filter { it.hasPendingMeasureOrLayout }.forEach { it.measureAndLayoutForTest() }
            Thread.sleep(10)
            val busy = Sms.flush(app) or startActivities() or closeAlerts()
            val now = screen()
            quiet = if (busy || now != last) 0 else quiet + 1
            last = now
            if (quiet >= 20) break
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount()
            log("  toast: ${ShadowToast.getTextOfLatestToast()}")
        }
        val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
        if (vibrator.isVibrating != vibrating) {
            vibrating = vibrator.isVibrating
            log("  vibration ${if (vibrating) "starts" else "stops"}")
        }
        if (RingtoneStandIn.playing != sound) {
            sound = RingtoneStandIn.playing
            log("  alarm sound ${if (sound) "starts" else "stops"}")
        }
    }

    private fun startActivities(): Boolean {
        val intent: Intent = shadowOf(app).nextStartedActivity ?: return false
        if (intent.component?.className == Alert::class.java.name) {
            alerts.add(Robolectric.buildActivity(Alert::class.java, intent).setup())
            log("  Alert screen opens: ${intent.getStringExtra("MESSAGE")} (from ${intent.getStringExtra("SENDER")}, priority ${intent.getIntExtra("PRIORITY", -1)})")
        } else if (intent.action == "android.content.pm.action.REQUEST_PERMISSIONS") {
            permissionRequest = intent
            log("  asks for ${intent.getStringArrayExtra(permissionNames)!!.joinToString()}")
        } else log("  starts activity: ${intent.action} ${intent.data ?: ""}")
        return true
    }

    private fun closeAlerts(): Boolean {
        val finished = alerts.filter { it.get().isFinishing }
        finished.forEach {
            it.pause().stop().destroy()
            alerts.remove(it)
            log("  Alert screen closes")
        }
        return finished.isNotEmpty()
    }

    companion object {
        private const val permissionNames = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"

        fun runScript(file: File) {
            val phone = Phone()
            for (line in file.readLines()) {
                if (line.isBlank() || line.startsWith("#")) continue
                println("> $line")
                phone.run(line)
            }
        }
    }
}
