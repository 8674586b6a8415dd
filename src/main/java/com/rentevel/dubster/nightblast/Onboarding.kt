/*
 * Runs a four-page onboarding flow: a welcome page, a permissions page for contacts, SMS and
 * drawing over other apps, a page that runs the supplied key-creation callback, and a closing
 * page. Onboarding owns the current page index and an advanceable flag that decides whether Next
 * is enabled. The permissions page and the key page change that flag through callbacks. The key
 * page also moves the index forward on its own when key creation returns. Next on the last page
 * calls exit instead of moving forward.
 */
package com.rentevel.dubster.nightblast

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ContainedLoadingIndicator
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat.checkSelfPermission
import androidx.core.net.toUri
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.rentevel.dubster.nightblast.ui.theme.NightblastTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Hosts the pager and its Back/Next row; createKey is handed unchanged to the key page, and exit
 * is called only from Next on page 3.
 */
@Composable
fun Onboarding(exit: () -> Unit, createKey: () -> Unit, modifier: Modifier = Modifier) {
    // Page index, kept within 0..3 because Back is disabled at 0 and Next at 3 calls exit rather
    // than incrementing.
    var step by remember { mutableIntStateOf(0) }
    // Shared between pages and starts true; only OnboardingTwo and OnboardingGenerateKey ever set
    // it, so pages 0 and 3 rely on it already being true when they are shown.
    var advanceable by remember { mutableStateOf(true) }

    Scaffold(modifier) { innerPadding ->
        Column(Modifier.padding(innerPadding).fillMaxSize().padding(12.dp), Arrangement.spacedBy(12.dp)) {
            // The weight lets the page area take the space the button row leaves, so the buttons
            // stay at the bottom however tall a page is.
            AnimatedContent(step, Modifier.weight(1f),
                transitionSpec = {
                    val direction = if (targetState > initialState) {
                        // A positive sign makes the new page's starting offset +width, so it
                        // slides in from the right on Next; going from 3 back to 2 gives -1, and
                        // the page enters from the left.
                        1
                    } else {
                        -1
                    }
                    fadeIn() + slideInHorizontally(animationSpec = tween(durationMillis = 300)) { width ->
                        width * direction
                    } togetherWith fadeOut(animationSpec = tween(durationMillis = 150))
                }
            ) {
                // it is the target index; because step never leaves 0..3, the when needs no else
                // branch.
                when (it) {
                    0 -> OnboardingOne()
                    // Passing the setter lets the permissions page hold Next disabled until every
                    // permission it checks is granted.
                    1 -> OnboardingTwo({ advanceable = it })
                    2 -> {
                        // advanceNow increments step directly, so this page leaves by itself once
                        // the key exists, without the user pressing Next.
                        OnboardingGenerateKey(
                            setAdvanceable = { advanceable = it }, generateKey = createKey,
                            advanceNow = { step += 1 }
                        )
                    }
                    3 -> OnboardingFour()
                }
            }
            // SpaceAround with two weight(1f) buttons gives Back and Next equal halves of the row.
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceAround, Alignment.CenterVertically) {
                // Resetting advanceable is needed when leaving page 1 with permissions missing:
                // page 0 never sets the flag, so without the reset Next would stay disabled there.
                TextButton(
                    { step -= 1; advanceable = true },
                    Modifier.weight(1f),
                    // only clickable if you're beyond the first page
                    step > 0) {
                    Icon(Icons.AutoMirrored.Default.ArrowBack, null)
                    Text(stringResource(R.string.back_text))
                }
                // On pages 0–2 Next moves one page forward; for example a press at step 3 calls
                // exit and does not set step to 4.
                TextButton({ if (step < 3) step += 1 else exit() }, Modifier.weight(1f), advanceable) {
                    Text(stringResource(R.string.next_text))
                    Icon(Icons.AutoMirrored.Default.ArrowForward, null)
                }
            }
        }
    }
}

/**
 * A static welcome page with the logo, a headline and a summary; it reads no state and has no
 * callbacks.
 */
@Composable fun OnboardingOne(modifier: Modifier = Modifier) {
    val resources = LocalResources.current

    Column(modifier, Arrangement.spacedBy(18.dp, Alignment.CenterVertically), Alignment.CenterHorizontally) {
        // The content description is read through the Resources object directly, while the texts
        // below use stringResource; both resolve the same resource table.
        Image(
            painterResource(R.drawable.nightblast_logo),
            resources.getString(R.string.nightblast_logo_content_description),
            Modifier.size(128.dp)
        )

        Text(
            stringResource(R.string.onboarding_welcome_to_nightblast),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.headlineMedium
        )
        Text(stringResource(id = R.string.onboarding_short_summary), textAlign = TextAlign.Center)
    }
}

/**
 * Keeps one state flag per permission group and reports their combined value through
 * setAdvanceable each time any of them changes.
 */
@Composable fun OnboardingTwo(setAdvanceable: (Boolean) -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val resources = LocalResources.current

    // Read once when the page is first composed, so a permission granted elsewhere shows up only
    // after the page is composed again or the launcher result arrives.
    var hasContactsPermission by remember { mutableStateOf(checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) }
    var hasSmsPermissions by remember {
        mutableStateOf(
            checkSelfPermission(
                context,
                Manifest.permission.RECEIVE_SMS
            ) == PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(context, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED
        )
    }
    // Overlay access is not a runtime permission and returns no launcher result, so this flag is
    // refreshed only by the ON_RESUME observer below.
    var hasDisplayOverOtherAppsPermission by remember { mutableStateOf(Settings.canDrawOverlays(context)) }

    // you may only advance to the next page if all required permissions are granted
    LaunchedEffect(hasContactsPermission, hasSmsPermissions, hasDisplayOverOtherAppsPermission) {
        setAdvanceable(hasContactsPermission && hasSmsPermissions && hasDisplayOverOtherAppsPermission)
    }

    // The result map holds one entry per requested permission. Each button requests only its own
    // group, so one result touches at most one flag, and a denial changes nothing.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        // Keeps only the granted entries; the checks below test for keys in this filtered map.
        val grantedPermissions = it.filter { it.value }

        // both SMS permissions must be granted before contacts is considered
        if (Manifest.permission.RECEIVE_SMS in grantedPermissions && Manifest.permission.SEND_SMS in grantedPermissions) {
            hasSmsPermissions = true
        } else if (Manifest.permission.READ_CONTACTS in grantedPermissions) {
            hasContactsPermission = true
        }
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner so the observer is registered again if the owner changes, and
    // removed when the page leaves composition.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _: LifecycleOwner, event: Lifecycle.Event ->
            when (event) {
                // re-check the display over other apps permission when returning to the app
                Lifecycle.Event.ON_RESUME -> {
                    hasDisplayOverOtherAppsPermission = Settings.canDrawOverlays(context)
                }
                else -> {}
            }
        }

        // Adding an observer to a lifecycle that is already resumed replays ON_RESUME to it, so
        // the overlay flag is checked once right away as well.
        lifecycleOwner.lifecycle.addObserver(observer)

        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    Column(modifier.verticalScroll(rememberScrollState()), Arrangement.spacedBy(18.dp, Alignment.CenterVertically), Alignment.CenterHorizontally) {
        Text(
            stringResource(R.string.onboarding_permissions_heading),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.headlineMedium,
        )

        Text(stringResource(R.string.onboarding_permissions_short_summary), textAlign = TextAlign.Center)

        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp).fillMaxWidth(), Arrangement.spacedBy(12.dp)) {
                Text(stringResource(R.string.onboarding_permissions_contacts), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold, textAlign = TextAlign.Left)
                Text(stringResource(R.string.onboarding_permissions_contacts_summary))
                // The button is disabled once the flag is true, and its label switches from grant
                // to granted.
                Button({ launcher.launch(arrayOf(Manifest.permission.READ_CONTACTS)) }, Modifier.align(Alignment.End), !hasContactsPermission) {
                    Text(stringResource(if (hasContactsPermission) R.string.granted_text else R.string.grant_text))
                }
            }
        }

        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp).fillMaxWidth(), Arrangement.spacedBy(12.dp)) {
                Text(stringResource(R.string.onboarding_permissions_sms), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold, textAlign = TextAlign.Left)
                Text(stringResource(R.string.onboarding_permissions_sms_summary))
                // Both SMS permissions are requested in one dialog; the callback sets the SMS flag
                // only when both come back granted.
                Button({ launcher.launch(arrayOf(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS)) }, Modifier.align(Alignment.End), !hasSmsPermissions) {
                    Text(stringResource(if (hasSmsPermissions) R.string.granted_text else R.string.grant_text))
                }
            }
        }

        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp).fillMaxWidth(), Arrangement.spacedBy(12.dp)) {
                Text(stringResource(R.string.onboarding_permissions_display_over_other_apps), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold, textAlign = TextAlign.Left)
                Text(stringResource(R.string.onboarding_permissions_display_over_other_apps_summary))
                Button({
                    // The package URI points the overlay settings screen at this app's own entry
                    // instead of the full list of apps.
                    val packageUri = "package:${context.packageName}".toUri()
                    val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, packageUri)

                    // The long toast is shown before the settings activity starts, so it stays on
                    // screen while the user is in the settings screen.
                    Toast.makeText(context, resources.getString(R.string.toast_find_nightblast), Toast.LENGTH_LONG).show()
                    context.startActivity(intent)
                }, Modifier.align(Alignment.End), !hasDisplayOverOtherAppsPermission) {
                    Text(stringResource(if (hasDisplayOverOtherAppsPermission) R.string.granted_text else R.string.grant_text))
                }
            }
        }
    }
}

/**
 * Shows a loading indicator while the key is created, then moves the flow forward on its own.
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable fun OnboardingGenerateKey(setAdvanceable: (Boolean) -> Unit, generateKey: () -> Unit, advanceNow: () -> Unit, modifier: Modifier = Modifier) {
    // this is executed once when this component is shown
    LaunchedEffect(Unit) {
        // disable nav buttons while this thing is executing
        setAdvanceable(false)
        // actually generate the key
        withContext(Dispatchers.Default) { generateKey() }

        // These run only after generateKey returns. If the page leaves composition first, the
        // effect is cancelled, and withContext throws on return, so neither call runs.
        setAdvanceable(true)
        // Going back from page 3 composes this page again, which starts the effect anew and calls
        // generateKey a second time.
        advanceNow()
    }

    Column(modifier.fillMaxWidth(), Arrangement.spacedBy(18.dp, Alignment.CenterVertically), Alignment.CenterHorizontally) {
        // The indicator spins on its own and has no link to how far key creation has got.
        ContainedLoadingIndicator(Modifier.size(96.dp))

        Text(stringResource(R.string.generating_encryption_key_text), textAlign = TextAlign.Center, style = MaterialTheme.typography.headlineMedium)
        Text(stringResource(R.string.please_wait_a_moment_text), textAlign = TextAlign.Center)
    }
}

/**
 * The final page, with a headline and a left-aligned disclaimer; pressing Next here calls exit.
 */
@Composable fun OnboardingFour(modifier: Modifier = Modifier) {
    Column(modifier.fillMaxWidth(), Arrangement.spacedBy(18.dp, Alignment.CenterVertically), Alignment.CenterHorizontally) {
        Text(stringResource(R.string.everything_is_ready_text), textAlign = TextAlign.Center, style = MaterialTheme.typography.headlineMedium)
        Text(stringResource(R.string.onboarding_sms_disclaimer), textAlign = TextAlign.Left)
    }
}

/**
 * Every callback is a no-op, so the preview cannot exit or create a key.
 */
@Preview
@Composable fun OnboardingPreview() {
    NightblastTheme { Onboarding({}, {}) }
}

/**
 * The permissions page is previewed with a setAdvanceable that ignores its value.
 */
@Preview
@Composable fun OnboardingTwoPreview() {
    NightblastTheme { OnboardingTwo({}) }
}

/**
 * Previews the key page with a generateKey that does nothing and an advanceNow that goes nowhere.
 */
@Preview
@Composable fun OnboardingGenerateKeyPreview() {
    NightblastTheme { OnboardingGenerateKey({}, {}, {}) }
}

/**
 * Renders the last page inside the app theme.
 */
@Preview
@Composable fun OnboardingFourPreview() {
    NightblastTheme { OnboardingFour() }
}
