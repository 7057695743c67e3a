/*
 * Tests the Macros and Settings screens. It covers favourite app links and presets sent over Wi-Fi
 * to a local TV remote server, the user's own favourite actions, and remote options saved to phone
 * preferences. Wi-Fi tests first pair and connect through the view model, using the code the
 * server shows. Saved state is read straight from the preferences flow. The last test builds a
 * second view model to check that the settings come back from storage.
 */
package com.obleria.phone

import android.view.WindowManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import com.obleria.model.FavoriteApps
import com.obleria.model.RemoteKey.*
import com.obleria.model.TransportKind
import com.obleria.model.TvDevice
import com.obleria.stubs.TvRemoteServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MacrosSettingsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val tv = TvRemoteServer().start()
    private val vm get() = ViewModelProvider(rule.activity)[RemoteViewModel::class.java]
    /**
     * Blocks the test thread for the first value the preferences flow emits.
     */
    private val saved get() = runBlocking { PhonePreferences(rule.activity.application).flow.first() }

    @After fun stop() = tv.stop()

    /**
     * Several steps go over real sockets, so waits allow up to 30 s.
     */
    private fun until(condition: () -> Boolean) = rule.waitUntil(30_000, condition)
    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
    private fun tab(text: String) = rule.onNodeWithText(text).performClick()

    private fun wifiConnected() {
        vm.pair(TvDevice("127.0.0.1", "127.0.0.1", tv.port))
        until { tv.pairingCode != null && vm.pairing.value && !vm.busy.value }
        vm.finishPairing(tv.pairingCode!!)
        until { vm.wifi.state.value.isConnected }
    }

    @Test fun favouriteAppsNeedWifiAndSendTheirLinks() {
        tab("Macros")
        // Before Wi-Fi is connected, the app buttons are disabled.
        rule.onNodeWithText("YouTube").assertIsNotEnabled()
        wifiConnected()
        tap("YouTube")
        until { tv.appLinks == listOf(FavoriteApps.defaults[1].uri) }
    }

    @Test fun yourActionsAreAddedMovedRemovedTappedAndKept() {
        wifiConnected()
        tab("Macros")
        tap("Power"); tap("Add favourite")
        until { vm.settings.value.favorites == listOf(HOME) }
        // After the first add, this text appears on more than one node; the second one is clicked.
        fun second(text: String) = rule.onAllNodesWithText(text)[1].performSemanticsAction(SemanticsActions.OnClick)
        second("Home"); tap("Add favourite")
        until { vm.settings.value.favorites == listOf(HOME, BACK) }
        // Moving Back up puts it first in the list.
        rule.onNodeWithContentDescription("Move Back up").performSemanticsAction(SemanticsActions.OnClick)
        until { vm.settings.value.favorites == listOf(BACK, HOME) }
        rule.onNodeWithContentDescription("Remove Home").performSemanticsAction(SemanticsActions.OnClick)
        until { vm.settings.value.favorites == listOf(BACK) }
        // Tapping the remaining favourite sends its key to the TV.
        rule.onAllNodesWithText("Back")[0].performSemanticsAction(SemanticsActions.OnClick)
        until { tv.keys == listOf(BACK.keyCode) }
        assertEquals(listOf(BACK), saved.favorites)
    }

    @Test fun presetsRunOnceConfirmedOverWifi() {
        wifiConnected()
        tab("Macros")
        // The switch beside the confirmation text is turned on before any preset is tapped.
        rule.onNode(isToggleable() and hasAnySibling(hasText("I confirmed", substring = true))).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        tap("Movie Mode · open Netflix")
        tap("Music Mode · play")
        tap("Night Mode · volume down 3 steps")
        tap("YouTube Mode · open YouTube")
        // Four presets give two app links and four keys: one play key and three volume-down steps.
        until { tv.appLinks.size == 2 && tv.keys.size == 4 }
        assertEquals(listOf(FavoriteApps.defaults[0].uri, FavoriteApps.defaults[1].uri), tv.appLinks)
        assertEquals(listOf(PLAY_PAUSE, VOLUME_DOWN, VOLUME_DOWN, VOLUME_DOWN).map { it.keyCode }, tv.keys)
    }

    @Test fun remoteOptionsAreSavedFollowedAndReadBack() {
        tab("Settings"); tap("Remote options")
        // One change at a time: each is saved from the settings the last one left.
        fun change(action: () -> Unit, done: (PhoneSettings) -> Boolean) { action(); until { done(vm.settings.value) } }
        change({ tap("Wi-Fi") }) { it.transport == TransportKind.WIFI }
        // Keep screen awake, Haptic feedback, Touchpad Home / Back gestures
        val switch = { i: Int -> { rule.onAllNodes(isToggleable())[i].performScrollTo().performSemanticsAction(SemanticsActions.OnClick); Unit } }
        change(switch(0)) { it.awake }; change(switch(1)) { !it.haptics }; change(switch(2)) { !it.gestures }
        change({ tap("Large") }) { it.layout == "Large" }
        val slider = rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performScrollTo()
        // Sets the slider to 72 through its semantics action.
        change({ slider.performSemanticsAction(SemanticsActions.SetProgress) { it(72f) } }) { it.sensitivity == 72f }
        val expected = PhoneSettings(awake = true, haptics = false, gestures = false, layout = "Large", sensitivity = 72f, transport = TransportKind.WIFI)
        assertEquals(expected, saved)
        // The keep-awake option is applied to the activity's window flags.
        assertTrue(rule.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        tab("Remote"); tap("Touchpad")
        // With gestures off, the touchpad hint for Home and Back is not shown.
        rule.onNodeWithText("Double tap: Home • Hold: Back").assertDoesNotExist()
        // A new view model on the same application must load both the saved settings and the Wi-Fi
        // transport preference.
        val restarted = RemoteViewModel(rule.activity.application)
        until { restarted.settings.value == expected && restarted.repository.preference.value == TransportKind.WIFI }
    }
}
