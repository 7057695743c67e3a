/*
 * Exercises the Bluetooth HID remote under Robolectric. The adapter is switched on and given a HID
 * device proxy whose shadow records every sent report and can make a host connect or disconnect.
 * Tests go through the Settings screen or call the view model directly. They then wait with the
 * main looper idling, since HID callbacks arrive there. Reports are compared as strings of the
 * form prefix:hex bytes. View-model notices are collected into a list so that the latest one can
 * be checked. The last test checks the pointer dispatcher alone inside a coroutine test scope.
 */
package com.obleria.bluetooth

import android.Manifest.permission.BLUETOOTH_ADVERTISE
import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothHidDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.obleria.model.FavoriteApps
import com.obleria.model.RemoteKey
import com.obleria.phone.BluetoothRemoteSession
import com.obleria.phone.MainActivity
import com.obleria.phone.PointerDispatcher
import com.obleria.phone.PointerMotion
import com.obleria.phone.RemoteViewModel
import com.obleria.stubs.ShadowBluetoothHidDevice
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.runTest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowBluetoothHidDevice::class])
class BluetoothRemoteTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val vm by lazy { ViewModelProvider(rule.activity)[RemoteViewModel::class.java] }
    private val adapter by lazy { rule.activity.getSystemService(BluetoothManager::class.java)!!.adapter }
    /**
     * A HID device object with no Bluetooth stack behind it; phone() hands it to the adapter as
     * the HID profile proxy, and its shadow records what the app sends.
     */
    private val hid = Shadow.newInstanceOf(BluetoothHidDevice::class.java)
    private val stack get() = Shadow.extract<ShadowBluetoothHidDevice>(hid)
    /**
     * Lazy, because the adapter exists only once the activity does; the name set here is the one
     * the connection messages show.
     */
    private val tv by lazy { adapter.getRemoteDevice("00:11:22:33:44:55").also { shadowOf(it).setName("Living room TV") } }
    private val notices = mutableListOf<String>()

    private fun grant() = shadowOf(rule.activity.application).grantPermissions(BLUETOOTH_CONNECT, BLUETOOTH_ADVERTISE, BLUETOOTH_SCAN)
    /**
     * Permissions and adapter state are set before any session starts. A null profile leaves the
     * HID proxy unavailable. The notice collector runs on Unconfined, so each notice is appended
     * as soon as it is emitted.
     */
    private fun phone(granted: Boolean = true, profile: BluetoothHidDevice? = hid) {
        if (granted) grant()
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON)
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HID_DEVICE, profile)
        rule.activity.lifecycleScope.launch(Dispatchers.Unconfined) { vm.notice.collect { it?.let(notices::add) } }
    }

    /** Waits with the main looper running, where the HID stack calls back. */
    private fun until(done: () -> Boolean) = rule.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); done() }
    private fun see(text: String) = until { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    private fun settingsTab() = rule.onNodeWithText("Settings").performClick()
    /**
     * Compares the whole list in order, so an extra or missing report keeps it waiting until the 5
     * s timeout fails the test.
     */
    private fun sent(vararg reports: String) = until { stack.reports == reports.toList() }
    /**
     * A key stroke is two keyboard reports: the press with the given modifier and usage bytes,
     * then an all-zero release.
     */
    private fun key(modifier: String, usage: String) = arrayOf("1:$modifier 00 $usage 00 00 00 00 00", "1:00 00 00 00 00 00 00 00")

    /**
     * Waits for registration before the host connects, then waits for the connected state.
     */
    private fun connected() {
        phone()
        vm.startBluetoothSession()
        until { vm.bluetooth.registered.value }
        stack.hostConnects(tv)
        until { vm.bluetooth.state.value.isConnected }
    }

    @Test fun connectBluetoothRegistersAndTheTvConnectsUntilStopAll() {
        phone(); settingsTab()
        tap("Connect Bluetooth")
        see("Ready to pair on your TV"); see("1 · Phone ready")
        stack.hostConnects(tv)
        see("Connected to Living room TV")
        stack.disconnect(tv)
        see("Open TV discovery window"); tap("Open TV discovery window")
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, shadowOf(rule.activity).nextStartedActivity.action)
        tap("Bluetooth help"); tap("Open Bluetooth settings")
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(rule.activity).nextStartedActivity.action)
        tap("Bluetooth diagnostics")
        rule.onNodeWithText("HID app registered", substring = true).assertExists()
        val report = JSONObject(vm.bluetoothReportText()).getJSONObject("controller")
        assertEquals("Disconnected from Living room TV", report.getString("message"))
        // The diagnostics keep a log of events from the whole session, not only the last message.
        assertTrue(report.getJSONArray("events").length() >= 3)
        tap("Stop all")
        see("Not connected")
        assertEquals(false, vm.bluetoothSessionActive.value)
    }

    @Test fun refusedPermissionThenNoHidProfile() {
        phone(granted = false, profile = null); settingsTab()
        tap("Connect Bluetooth")
        val request = shadowOf(rule.activity).lastRequestedPermission
        // One denial for each of the three requested Bluetooth permissions.
        @Suppress("DEPRECATION")
        rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(3) { PackageManager.PERMISSION_DENIED })
        see("Nearby devices permission needed")
        grant(); tap("Connect Bluetooth")
        // With the permissions now granted, the null profile proxy set by phone() is what remains,
        // and it gives this message.
        see("Bluetooth HID unavailable")
    }

    @Test fun pairedTvButtonAndReconnectConnectThatHost() {
        phone(); shadowOf(adapter).setBondedDevices(setOf(tv)); settingsTab()
        tap("Connect Bluetooth")
        see("Living room TV")
        tap("Living room TV")
        see("Connected to Living room TV")
        tap("Stop all"); see("Not connected")
        tap("Reconnect")
        see("Connected to Living room TV")
    }

    @Test fun keysTextAndPointerGoOutAsReports() {
        connected()
        vm.tap(RemoteKey.UP); sent(*key("00", "52"))
        vm.tap(RemoteKey.VOLUME_UP); sent(*key("00", "52"), "2:e9 00", "2:00 00")
        stack.reports.clear()
        // Three characters give three strokes, each a press and a release; the first and last
        // carry a modifier byte that the second does not.
        vm.sendText("Hi!"); sent(*key("02", "0b"), *key("00", "0c"), *key("02", "1e"))
        stack.reports.clear()
        // 30 and -20 appear as 1e and ec, their signed-byte hex forms; the scroll of -3 below
        // appears as fd in the last byte.
        vm.movePointer(30, -20); sent("3:00 1e ec 00")
        vm.scrollPointer(-3); sent("3:00 1e ec 00", "3:00 00 00 fd")
        // A click is a button-down report followed by an all-zero release.
        vm.clickPointer(); sent("3:00 1e ec 00", "3:00 00 00 fd", "3:01 00 00 00", "3:00 00 00 00")
        vm.tap(RemoteKey.INPUT)
        until { notices.last() == "Input switching is unavailable over Bluetooth. Use the Wi-Fi remote." }
        vm.launchApp(FavoriteApps.defaults[0])
        until { notices.last() == "App links need the Wi-Fi remote." }
        // Only the four pointer reports remain since the last clear, so neither the input key nor
        // the app link produced a report.
        assertEquals(4, stack.reports.size)
    }

    @Test fun leavingTheAppWarnsWhileTheSessionIsActive() {
        phone()
        vm.startBluetoothSession()
        until { vm.bluetooth.registered.value }
        val scenario = rule.activityRule.scenario
        scenario.moveToState(Lifecycle.State.CREATED)
        // Registered but not yet connected: leaving the app sets the foreground-required error and
        // a warning notice, and resuming clears the error.
        assertEquals(BluetoothRemoteSession.FOREGROUND_REQUIRED, vm.bluetoothSessionError.value)
        assertTrue(notices.last().startsWith("Keep ObleRia open until this Bluetooth connection settles"))
        scenario.moveToState(Lifecycle.State.RESUMED)
        assertNull(vm.bluetoothSessionError.value)
        stack.hostConnects(tv)
        until { vm.bluetooth.state.value.isConnected }
        // Once a host is connected, leaving the app gives a different notice.
        scenario.moveToState(Lifecycle.State.CREATED)
        assertTrue(notices.last().startsWith("Bluetooth HID is connected. Bring ObleRia to the foreground"))
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    @Test fun pointerMotionIsSummedSplitIntoReportsAndDroppedAfterAFailedSend() = runTest {
        val sent = mutableListOf<PointerMotion>()
        var accepted = true
        // The dispatcher gets the test scope, a condition that returns true, a send callback that
        // records each motion and returns whether it was accepted, and a click callback that fails
        // the test if it is ever reached.
        val pointer = PointerDispatcher(this, { true }, { sent += it; accepted }, { error("clicked after a failed send") })
        pointer.move(100, 0, 0); pointer.move(100, -10, 1)
        advanceUntilIdle()
        // The two moves sum to 200 across, -10 down and scroll 1. 127 is the largest signed byte,
        // so the first motion carries 127 with the -10 and the scroll, and the second carries the
        // remaining 73.
        assertEquals(listOf(PointerMotion(127, -10, 1), PointerMotion(73, 0, 0)), sent)
        accepted = false
        pointer.move(300, 0, 0); pointer.click(false)
        advanceUntilIdle()
        // Only the first 127 piece of the 300 move was tried. After it was refused, the rest of
        // the move and the click were dropped, giving three motions in all.
        assertEquals(3, sent.size)
        pointer.cancel()
    }
}
