/*
 * Runs MainActivity under Robolectric against a TvRemoteServer on loopback and a shadowed
 * Bluetooth HID stack, and checks what taps, holds, touchpad gestures, typed text, trackball
 * moves, favourites and voice commands make the phone send. wifiConnected pairs by reading the
 * code the server generated, and bluetoothConnected readies the shadow adapter and lets a host
 * connect; tests call them before using a connection. Each check polls with until and then reads
 * back the key codes, texts, app links or HID report strings that were recorded.
 */
package com.obleria.phone

import android.Manifest.permission.BLUETOOTH_ADVERTISE
import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothHidDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import android.speech.RecognizerIntent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.click
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import com.obleria.model.FavoriteApps
import com.obleria.model.RemoteKey
import com.obleria.model.RemoteKey.*
import com.obleria.model.TransportKind
import com.obleria.model.TvDevice
import com.obleria.stubs.ShadowBluetoothHidDevice
import com.obleria.stubs.TvRemoteServer
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowBluetoothHidDevice::class])
class RemoteControlsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val tv = TvRemoteServer().start()
    private val vm get() = ViewModelProvider(rule.activity)[RemoteViewModel::class.java]

    @After fun stop() = tv.stop()

    /** Waits with the main looper running, where the pointer worker and sends resume. */
    private fun until(condition: () -> Boolean) = rule.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }
    /**
     * Polls for exactly the expected key codes in order; runCatching swallows the timeout from
     * until, so when they never arrive assertEquals fails showing both the expected and the
     * recorded lists.
     */
    private fun keys(vararg expected: RemoteKey) {
        runCatching { until { tv.keys == expected.map { it.keyCode } } }
        assertEquals(expected.map { it.keyCode }, tv.keys.toList())
    }
    private fun button(label: String) = rule.onNodeWithContentDescription(label).performScrollTo()
    private fun see(text: String) = until { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Pairs over Wi-Fi: pair makes the phone contact the server, which then sets pairingCode; the
     * test hands that code to finishPairing only once the view model is pairing and not busy, then
     * waits for the active transport to connect.
     */
    private fun wifiConnected() {
        vm.pair(TvDevice("127.0.0.1", "127.0.0.1", tv.port))
        until { tv.pairingCode != null && vm.pairing.value && !vm.busy.value }
        vm.finishPairing(tv.pairingCode!!)
        until { vm.active.value.isConnected }
    }

    /**
     * The permissions, adapter state and HID profile proxy must be in place before
     * startBluetoothSession; the shadow's registerApp then reports the app registered through its
     * callback, and hostConnects acts as the TV connecting. The shadow is returned so tests can
     * read its recorded reports.
     */
    private fun bluetoothConnected(): ShadowBluetoothHidDevice {
        val hid = Shadow.newInstanceOf(BluetoothHidDevice::class.java)
        val adapter = rule.activity.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(rule.activity.application).grantPermissions(BLUETOOTH_CONNECT, BLUETOOTH_ADVERTISE, BLUETOOTH_SCAN)
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON)
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HID_DEVICE, hid)
        vm.startBluetoothSession()
        until { vm.bluetooth.registered.value }
        val stack = Shadow.extract<ShadowBluetoothHidDevice>(hid)
        stack.hostConnects(adapter.getRemoteDevice("00:11:22:33:44:55"))
        until { vm.bluetooth.state.value.isConnected }
        return stack
    }

    /**
     * Before pairing the Home button is disabled and vm.tap(HOME) only shows the notice;
     * keys(HOME, BACK) later matches the whole record, so that tap sent nothing. assertSame then
     * checks that Wi-Fi became the active transport.
     */
    @Test fun buttonsSendOnceRepeatWhileHeldAndWaitForAConnection() {
        button("Home").assertIsNotEnabled()
        vm.tap(HOME)
        see("remote not connected")
        wifiConnected()
        assertSame(vm.wifi, vm.repository.active())
        button("Home").performClick()
        button("Back").performSemanticsAction(SemanticsActions.OnClick)
        keys(HOME, BACK)
        tv.keys.clear()
        button("Volume up").performTouchInput { down(center) }
        // Each round sleeps 10 ms of real time and advances the main looper's clock by 50 ms, so
        // 40 rounds hold the button for 2 s of looper time, which must yield at least four
        // presses.
        repeat(40) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
        button("Volume up").performTouchInput { up() }
        until { tv.keys.size >= 4 }
        val settle = { repeat(10) { Thread.sleep(30); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) } }
        settle() // a press already on its way when the button was let go still lands
        // The count taken between the two settles must not grow afterwards: no press may start
        // once the button is released, and every recorded key must be VOLUME_UP.
        val held = tv.keys.size
        settle()
        assertEquals(List(held) { VOLUME_UP.keyCode }, tv.keys)
    }

    @Test fun allSettingsShortcutUsesTheSettingsKeyWhileConnected() {
        wifiConnected()
        rule.onNodeWithText("Shortcuts").performScrollTo().performClick()
        rule.onNodeWithText("All settings").performSemanticsAction(SemanticsActions.OnClick)
        keys(SETTINGS)
    }

    @Test fun dpadAndMoreControlsInTheSavedOrder() {
        wifiConnected()
        for (label in listOf("Up", "Down", "Left", "Right", "OK")) button(label).performClick()
        keys(UP, DOWN, LEFT, RIGHT, OK)
        rule.onNodeWithText("More controls").performScrollTo().performClick()
        rule.onNodeWithText("Arrange").performScrollTo().performClick()
        rule.onNodeWithContentDescription("Move Search up").performClick()
        rule.onNodeWithText("Save").performClick()
        until { vm.settings.value.moreControlsOrder == listOf(INPUT, SEARCH, SETTINGS, DELETE, ENTER) }
        rule.onNodeWithText("Arrange").performScrollTo().performClick()
        rule.onNodeWithContentDescription("Move Input down").performClick()
        // Move Input down and Restore default order only change the open dialog: Restore must list
        // Input first, and Cancel must keep the order saved before, as the assertEquals below
        // checks.
        rule.onNodeWithText("Restore default order").performScrollTo().performClick()
        rule.onNodeWithText("1. Input").assertExists()
        rule.onNodeWithText("Cancel").performClick()
        assertEquals(listOf(INPUT, SEARCH, SETTINGS, DELETE, ENTER), vm.settings.value.moreControlsOrder)
        rule.onNodeWithText("Input").performScrollTo().performClick()
        keys(UP, DOWN, LEFT, RIGHT, OK, INPUT)
    }

    @Test fun touchpadSwipesTapsAndGestures() {
        wifiConnected()
        rule.onNodeWithText("Touchpad").performClick()
        val pad = rule.onNodeWithText("Swipe to navigate").performScrollTo()
        // A 120 px drag to the right from the pad's left edge must send RIGHT; waitForIdle lets
        // the app process the move before the finger lifts.
        pad.performTouchInput { down(centerLeft); moveBy(Offset(120f, 0f)) }
        rule.waitForIdle()
        pad.performTouchInput { up() }
        keys(RIGHT)
        // keys are never cleared here, so tap, double tap and long press add OK, HOME and BACK to
        // the same growing record.
        pad.performTouchInput { click() }
        keys(RIGHT, OK)
        pad.performTouchInput { doubleClick() }
        keys(RIGHT, OK, HOME)
        pad.performTouchInput { longClick() }
        keys(RIGHT, OK, HOME, BACK)
    }

    @Test fun keyboardPanelSendsCopiesAndPressesKeys() {
        wifiConnected()
        // Focusing a field makes the server send the phone an IME message with its counters; the
        // server records text only while focused and when both counters match, so typing waits for
        // imeReady.
        tv.imeFocused = true
        until { vm.wifi.details.value.imeReady }
        rule.onNodeWithText("Keyboard").performClick()
        rule.onNodeWithText("Search text").performTextInput("news")
        rule.onNodeWithText("Send").performClick()
        until { tv.texts == listOf("news") }
        rule.onNodeWithText("Copy").performClick()
        rule.onNodeWithContentDescription("Delete").performClick()
        rule.onNodeWithText("Search").performScrollTo().performClick()
        rule.onNodeWithText("Enter").performScrollTo().performClick()
        keys(DELETE, SEARCH, ENTER)
        val clipboard = rule.activity.getSystemService(ClipboardManager::class.java)!!
        assertEquals("news", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test fun trackballMovesScrollsAndClicksOverBluetoothOnly() {
        rule.onNodeWithText("Trackball").performClick()
        rule.onNodeWithText("Open Devices").performClick()
        rule.onNodeWithText("Bluetooth remote").assertExists()
        rule.onNodeWithText("Remote").performClick()
        rule.onNodeWithText("Trackball").performClick()
        val stack = bluetoothConnected()
        // Reports are recorded as id, colon and hex bytes; the drag must give an id 3 report other
        // than all zeros, and the scroll-wheel drag one ending in a byte from 01 to 0c.
        rule.onNodeWithContentDescription("Trackball").performScrollTo().performTouchInput { down(center); moveBy(Offset(40f, 0f)); up() }
        until { stack.reports.any { it.startsWith("3:00 ") && it != "3:00 00 00 00" } }
        rule.onNodeWithContentDescription("Scroll wheel").performScrollTo().performTouchInput { down(center); moveBy(Offset(0f, -40f)); up() }
        until { stack.reports.any { it.matches(Regex("3:00 00 00 0[1-9a-c]")) } }
        rule.onNodeWithText("Click").performScrollTo().performClick()
        rule.onNodeWithText("Long").performScrollTo().performClick()
        // Click and Long each send a report followed by an all-zero one, and Back adds exactly two
        // more.
        until { stack.reports.takeLast(4) == listOf("3:01 00 00 00", "3:00 00 00 00", "3:02 00 00 00", "3:00 00 00 00") }
        val sent = stack.reports.size
        rule.onNodeWithText("Back").performScrollTo().performClick()
        until { stack.reports.size == sent + 2 }
        rule.onNodeWithText("More controls").performScrollTo().performClick()
        rule.onNodeWithText("Input").performScrollTo().assertIsNotEnabled()
    }

    /**
     * With both transports connected, the Netflix favourite must reach the server as an app link,
     * and after Wi-Fi is chosen as the preference the trackball still sends Bluetooth reports.
     */
    @Test fun appLinksGoOverWifiAndTheCursorOverBluetoothWhicheverIsPreferred() {
        wifiConnected()
        val stack = bluetoothConnected()
        rule.onNodeWithText("Macros").performClick()
        rule.onNodeWithText("Netflix").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        until { tv.appLinks == listOf(FavoriteApps.defaults[0].uri) }
        rule.onNodeWithText("Settings").performClick()
        rule.onNodeWithText("Remote options").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        rule.onNodeWithText("Wi-Fi").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        until { vm.repository.preference.value == TransportKind.WIFI }
        rule.onNodeWithText("Remote").performClick()
        rule.onNodeWithText("Trackball").performClick()
        rule.onNodeWithContentDescription("Trackball").performScrollTo().performTouchInput { down(center); moveBy(Offset(40f, 0f)); up() }
        until { stack.reports.any { it.startsWith("3:00 ") && it != "3:00 00 00 00" } }
    }

    @Test fun voiceCommandsSendKeysOpenAppsOrExplain() {
        wifiConnected()
        // Clicks the microphone, takes the recognizer intent Robolectric recorded as started for a
        // result, and answers it with RESULT_OK and the text in EXTRA_RESULTS.
        fun say(text: String) {
            rule.onNodeWithContentDescription("Speak an English command on this phone").performClick()
            val request = shadowOf(rule.activity).nextStartedActivityForResult
            assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.intent.action)
            val result = Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(text))
            shadowOf(rule.activity).receiveResult(request.intent, Activity.RESULT_OK, result)
        }
        say("Volume up")
        keys(VOLUME_UP)
        say("Open YouTube")
        until { tv.appLinks == listOf(FavoriteApps.defaults[1].uri) }
        say("Make coffee")
        see("Command not recognized")
    }
}
