/*
 * Builds the app's Compose UI: a scaffold with a route-aware top bar, a navigation host over four
 * screens, and a reusable contact row. App loads the contacts once through fetchContacts, sorts
 * them by name, and fetches them again each time ReloadBus.reload emits. The contacts list and the
 * loading flag are shared state that every screen reads. TopBar reads the current back-stack route
 * to choose the title, the back button and the action icons. ContactRow draws an avatar with an
 * animated check mark or loading indicator on top of it.
 */
package com.rentevel.dubster.nightblast

import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.telephony.SmsManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material3.ContainedLoadingIndicator
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.core.content.edit
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import coil3.compose.AsyncImage
import com.rentevel.dubster.nightblast.ui.theme.NightblastTheme
import java.security.KeyPairGenerator
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

const val myKeyAlias = "nightblast"

/**
 * Shows the onboarding until its last page is passed, and the app after that.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val database = nightblastDatabase(this)
        val preferences = getSharedPreferences("nightblast", MODE_PRIVATE)
        setContent {
            NightblastTheme {
                var onboarded by remember { mutableStateOf(preferences.getBoolean("onboarded", false)) }
                if (onboarded)
                    App(::sendMessage, database.keyDao(), database.alertHistoryDao())
                else
                    Onboarding({ preferences.edit { putBoolean("onboarded", true) }; onboarded = true }, ::createKey)
            }
        }
    }

    private fun createKey() {
        val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore")
        generator.initialize(
            KeyGenParameterSpec.Builder(myKeyAlias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setKeySize(2048)
                .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA1)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                .build()
        )
        generator.generateKeyPair()
    }

    /**
     * Encrypts text for number with its stored key and texts it; each part's sent result goes to
     * SmsSentReceiver, which reports the recipient on SmsEventBus.
     */
    private fun sendMessage(number: String, text: String, priority: Int) {
        SmsEventBus.updateStatus(SmsEventBus.events.value + (number to SmsStatus(true, false)))
        SmsSentReceiver.partResults.remove(number)
        CoroutineScope(Dispatchers.IO).launch {
            val publicKey = nightblastDatabase(this@MainActivity).keyDao().findByNumber(number)?.publicKey
            if (publicKey == null) {
                SmsEventBus.updateStatus(SmsEventBus.events.value + (number to SmsStatus(false, false)))
                return@launch
            }
            val manager = getSystemService(SmsManager::class.java)!!
            val parts = manager.divideMessage(encryptAlert(publicKey, text, priority))
            val sentIntents = ArrayList(parts.map {
                val intent = Intent(this@MainActivity, SmsSentReceiver::class.java)
                    .putExtra("NUMBER", number)
                    .putExtra("PARTS", parts.size)
                PendingIntent.getBroadcast(this@MainActivity, nextRequestCode.getAndIncrement(), intent, PendingIntent.FLAG_IMMUTABLE)
            })
            manager.sendMultipartTextMessage(number, null, parts, sentIntents, null)
        }
    }

    companion object {
        // Each part gets its own PendingIntent, so that no two share extras, also when two sends
        // run side by side
        private val nextRequestCode = AtomicInteger()
    }
}

/**
 * sendMessage is passed unchanged to the SendMessage screen. When keyDao is null, nothing is
 * fetched, so isLoading stays true and contacts stays empty.
 */
@Composable
fun App(sendMessage: (String, String, Int) -> Unit,
        keyDao: KeyDao?,
        alertHistoryDao: AlertHistoryDao?,
        modifier: Modifier = Modifier) {

    val context = LocalContext.current
    // Both values are remembered, so they survive recomposition, and every screen reads the same
    // instances.
    val isLoading = remember { mutableStateOf(true) }
    val contacts = remember { mutableStateOf(emptyList<Contact>()) }

    // The Unit key runs this block once while App stays in the composition. The collect below
    // suspends until the flow completes, so the block may never reach an end.
    LaunchedEffect(Unit) {
        if (keyDao == null) return@LaunchedEffect

        contacts.value = fetchContacts(context, keyDao)
            .sortedBy { it.name }

        // The flag must be cleared before collect starts, because collect suspends and any step
        // placed after it could be delayed indefinitely.
        isLoading.value = false

        // Reload the contact list whenever a reload is requested
        ReloadBus.reload.collect {
            // A reload replaces the list in place and leaves isLoading untouched, so the current
            // list stays on screen while the new one is fetched.
            contacts.value = fetchContacts(context, keyDao)
                .sortedBy { it.name }
        }
    }

    // The same controller drives both TopBar and NavHost, so the top bar always reflects the back
    // stack the host is showing.
    val navController = rememberNavController()
    Scaffold(modifier = modifier.fillMaxSize(),
        topBar = { TopBar(navController) }
    ) { innerPadding ->
        val body = Modifier
            .padding(innerPadding)
            .padding(12.dp)
        // The destinations are types, and SendMessageScreen is both the first entry and the root
        // of the back stack.
        NavHost(navController = navController, startDestination = SendMessageScreen) {
            // syncContactKey does nothing when keyDao is null.
            composable<SendMessageScreen> { SendMessage(sendMessage, contacts.value, isLoading.value, { navController.navigate(AddContactsScreen) }, { syncContactKey(it, keyDao) }, body) }
            composable<HistoryScreen> { History(contacts.value, alertHistoryDao, body) }
            composable<AddContactsScreen> { AddContacts(contacts.value, body) }
            composable<SettingsScreen> { Settings(body) }
        }
    }
}

@Composable
fun TopBar(navController: NavController, modifier: Modifier = Modifier) {
    // Observing the back-stack entry as state makes the bar recompose on every navigation.
    val currentNavBackStackEntry by navController.currentBackStackEntryAsState()
    val currentDestination = currentNavBackStackEntry?.destination
    val currentRoute = currentDestination?.route
    // The keys are qualified class names, to match the route strings compared below.
    // SendMessageScreen is left out because it gets its own logo title. A null or unmatched route
    // falls back to app_name.
    val titleRes = mapOf(
        HistoryScreen::class.qualifiedName to R.string.history_title,
        AddContactsScreen::class.qualifiedName to R.string.connect_to_contacts_title,
        SettingsScreen::class.qualifiedName to R.string.settings_title
    )
    TopAppBar(
        title = {
            if (currentRoute == SendMessageScreen::class.qualifiedName) {
                // On the send screen only, the logo appears beside the app name instead of a plain
                // title.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Image(
                        painter = painterResource(R.drawable.nightblast_logo),
                        contentDescription = null,
                        modifier = Modifier.size(36.dp)
                    )
                    Text(stringResource(R.string.app_name))
                }
            } else {
                Text(stringResource(titleRes[currentRoute] ?: R.string.app_name))
            }
        },
        modifier = modifier,
        navigationIcon = {
            if (navController.previousBackStackEntry != null && currentRoute != SendMessageScreen::class.qualifiedName)
                // The arrow appears only when an entry exists below this one and the current
                // screen is not the send screen, so the start screen never offers back
                // navigation.
                IconButton(onClick = {navController.navigateUp()}, content = ComposableSingletonsMainActivityKt.backIcon)
        },
        actions = {
            if (currentRoute == SendMessageScreen::class.qualifiedName) {
                // The three actions appear only on the send screen. Each tap pushes a new entry,
                // and TopBar shows the back arrow on that new screen.
                IconButton(onClick = {navController.navigate(AddContactsScreen)}, content = ComposableSingletonsMainActivityKt.addContactsIcon)
                IconButton(onClick = {navController.navigate(HistoryScreen)}, content = ComposableSingletonsMainActivityKt.historyIcon)
                IconButton(onClick = {navController.navigate(SettingsScreen)}, content = ComposableSingletonsMainActivityKt.settingsIcon)
            }
        }
    )
}


// -- Contacts

@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun ContactRow(contact: Contact, isSelected: Boolean, modifier: Modifier = Modifier, isLoading: Boolean = false) {

    // The target is 1 while the row is selected or loading, and 0 otherwise, animated over 100 ms.
    // For example, toggling an unselected row to selected animates the scale from 0 to 1. A row
    // that is first composed already selected starts at 1 with no animation. Going from loading to
    // selected keeps the target at 1, so nothing shrinks.
    val animationScaleState = animateFloatAsState(
        targetValue = if (isSelected || isLoading) 1f else 0f,
        animationSpec = tween(durationMillis = 100)
    )

    Row(modifier = modifier
        .fillMaxWidth()
        .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // The Box stacks the overlay on top of the 48 dp avatar, both anchored at the top start.
        Box(contentAlignment = Alignment.TopStart) {
            // A contact without a photo gets a tinted circular placeholder of the same size, so
            // row layout is identical either way.
            if (contact.photo != null) {
                AsyncImage(
                    model = contact.photo,
                    contentDescription = null,
                    modifier = Modifier.size(48.dp).clip(CircleShape)
                )
            } else {
                Row(
                    modifier = Modifier
                        .size(48.dp)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.secondaryContainer),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center
                ) {
                    Icon(
                        painter = painterResource(R.drawable.outline_person),
                        contentDescription = null,
                        modifier = Modifier.size(36.dp),
                        tint = MaterialTheme.colorScheme.onSecondaryContainer
                    )
                }
            }
            // Selection takes precedence over loading, so only one overlay is drawn at a time.
            // When neither applies, no overlay is composed at all.
            if (isSelected) {
                Icon(
                    painter = painterResource(R.drawable.outline_check),
                    contentDescription = null,
                    modifier = Modifier
                        .size(48.dp)
                        .graphicsLayer {
                            // Scaling inside graphicsLayer changes only how the icon is drawn, so
                            // the avatar layout does not move while it animates.
                            scaleX = animationScaleState.value
                            scaleY = animationScaleState.value
                            transformOrigin = TransformOrigin.Center
                        }
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.primary),
                    tint = MaterialTheme.colorScheme.onPrimary
                )
            } else if (isLoading) {
                ContainedLoadingIndicator(
                    modifier = Modifier
                        .size(49.dp)
                        .graphicsLayer {
                            scaleX = animationScaleState.value
                            scaleY = animationScaleState.value
                            transformOrigin = TransformOrigin.Center
                        }
                        .clip(CircleShape)
                )
            }
        }
        Column(
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top) {
                Text(contact.name, fontWeight = FontWeight.Bold)
                // The warning is shown beside the name whenever the contact's verified flag is
                // false.
                if (!contact.verified)
                    Text("(not verified)", color = MaterialTheme.colorScheme.error)
            }
            // The national number is shown exactly as stored, with no formatting applied here.
            Text(contact.nationalNumber)
        }
    }
}

@Preview(showBackground = true)
@Composable
fun AppPreview() {
    // The preview renders only an empty theme, because App needs callbacks and DAOs that this
    // preview does not supply.
    NightblastTheme {
    }
}
