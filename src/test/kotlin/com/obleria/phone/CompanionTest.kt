/*
 * Tests the TV companion client and the screens that use it against a local companion server that
 * exposes its address, certificate fingerprint and access key. Most tests skip the pairing form by
 * setting the client's pairing directly. They then click through the UI and wait, with the main
 * looper idling, until the server records the effect or the view model shows it. The effects are
 * the volume, the opened screen, the launched app and the active preset. One test calls the client
 * directly to check its refusals: with no pairing, with a fingerprint that does not match and with
 * a wrong access key.
 */
package com.obleria.phone

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obleria.stubs.CompanionServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class CompanionTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val tv = CompanionServer()
    private val vm get() = ViewModelProvider(rule.activity)[RemoteViewModel::class.java]

    @After fun close() = tv.close()

    private fun pair() { vm.companion.pairing = CompanionClient.Pairing(tv.address, tv.fingerprint, tv.accessKey) }
    private fun until(condition: () -> Boolean) = rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }
    // A semantics click: a snackbar may lie over the node, and it needs no scrolling.
    private fun click(text: String) = rule.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
    /**
     * Matches only selectable nodes, so the navigation tab is hit and not another node with the
     * same text.
     */
    private fun tab(name: String) = rule.onNode(hasText(name) and isSelectable()).performSemanticsAction(SemanticsActions.OnClick)

    @Test fun settingsPageReadsCompanionAndSetsVolume() {
        tab("Settings")
        click("TV companion")
        rule.onNodeWithText("TV IP").performScrollTo().performTextInput(tv.address)
        rule.onNodeWithText("Fingerprint").performScrollTo().performTextInput(tv.fingerprint)
        rule.onNodeWithText("Access key").performScrollTo().performTextInput(tv.accessKey)
        click("Read companion")
        until { vm.companionInfo.value?.contains("Stand-in TV") == true }
        click("A+")
        // The A+ press raises the server's volume by one, from 7 to 8.
        until { vm.companionInfo.value?.contains("\"volume\": 8") == true }
        // With fixed volume reported, A- is disabled after the next read.
        tv.fixedVolume = true
        click("Read companion")
        until { vm.companionInfo.value?.contains("\"fixedVolume\": true") == true }
        rule.onNodeWithText("A-").assertIsNotEnabled()
        click("Audio/Bluetooth settings")
        until { tv.openedScreen == "SOUND_SETTINGS" }
    }

    @Test fun refusesNoPairingWrongFingerprintAndWrongKey() = runBlocking {
        val client = CompanionClient()
        assertTrue(client.request("v1/info").exceptionOrNull()!!.message!!.startsWith("Pair the TV companion"))
        // 32 colon-separated bytes, the shape of a certificate fingerprint, that do not match the
        // server's.
        client.pairing = CompanionClient.Pairing(tv.address, "AB:".repeat(31) + "AB", tv.accessKey)
        assertTrue(client.request("v1/command", org.json.JSONObject().put("command", "VOLUME_UP"))
            .exceptionOrNull()!!.message!!.contains("does not match the fingerprint"))
        // Pasted in lower case with spaces: the pin still matches, and the key is checked next.
        client.pairing = CompanionClient.Pairing(tv.address, tv.fingerprint.lowercase().replace(':', ' '), "wrong")
        assertTrue(client.request("v1/info").exceptionOrNull()!!.message!!.contains("access key"))
        // The refused VOLUME_UP never reached the server, so its volume stays at 7.
        assertEquals(7, tv.volume)
    }

    @Test fun macrosPageListsAndLaunchesTvApps() {
        // The app is added before pairing, so the snapshot loaded later lists it.
        tv.apps += "Stand-in Player" to "org.example.player"
        pair()
        tab("Macros")
        click("Load TV app snapshot")
        until { rule.onAllNodesWithText("Stand-in Player").fetchSemanticsNodes().isNotEmpty() }
        click("Stand-in Player")
        until { tv.launchedApp == "org.example.player" }
    }

    @Test fun shortcutsSheetOpensScreenOnTv() {
        pair()
        click("Shortcuts")
        until { vm.videoState.value.connected }
        click("Picture & display")
        until { tv.openedScreen == "PICTURE_SETTINGS" }
    }

    @Test fun videoSheetAppliesTintShowsItAndRestoresDefault() {
        pair()
        click("Video")
        click("Warm")
        // Waits for the sheet's read of the companion info, which reports the overlay permission,
        // before applying the tint.
        until { vm.videoState.value.overlayPermission }
        click("Apply Warm tint to TV")
        until { rule.onAllNodesWithText("Active · Warm").fetchSemanticsNodes().isNotEmpty() }
        assertEquals("WARM", tv.activePreset)
        click("Off")
        click("Use TV default")
        // Both sides must agree: the preset on the server and the one the view model read back.
        until { tv.activePreset == "OFF" && vm.videoState.value.activePreset == com.obleria.model.VideoPreset.OFF }
    }

    @Test fun exportsTvReport() {
        pair()
        tv.volume = 3
        click("Audio sync")
        click("Export TV report")
        until { shadowOf(rule.activity).peekNextStartedActivity() != null }
        // The activity starts a chooser; the send intent carrying the report text is wrapped
        // inside it.
        val send = shadowOf(rule.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
        assertTrue(send!!.getStringExtra(Intent.EXTRA_TEXT)!!.contains("\"volume\": 3"))
    }
}
