/*
 * Tests the Wi-Fi remote against a local TV remote server on the loopback address, one server per
 * test, stopped after each. Pairing takes two steps. pair() makes the server produce a code, and
 * finishPairing() with that code completes pairing and connects. Tests send the code only once the
 * server has one, the view model is in pairing mode and it is no longer busy. Other tests drive
 * NSD discovery through its shadow, background and foreground, keys, text and app links,
 * capabilities from the handshake, and a host that never answers.
 */
package com.obleria.network

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obleria.model.FavoriteApps
import com.obleria.model.RemoteKey
import com.obleria.model.TvDevice
import com.obleria.phone.MainActivity
import com.obleria.phone.RemoteViewModel
import com.obleria.stubs.TvRemoteServer
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class WifiRemoteTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Started while the test instance is built, before the activity exists, so its port is known
     * to every step of the test.
     */
    private val tv = TvRemoteServer().start()
    private val vm get() = ViewModelProvider(rule.activity)[RemoteViewModel::class.java]
    private val wifi get() = vm.wifi

    @After fun stop() = tv.stop()

    /**
     * Real sockets are involved, so waits allow up to 15 s.
     */
    private fun until(condition: () -> Boolean) = rule.waitUntil(15_000, condition)

    private fun pairAndConnect() {
        vm.pair(TvDevice("127.0.0.1", "127.0.0.1", tv.port))
        until { tv.pairingCode != null && vm.pairing.value && !vm.busy.value }
        vm.finishPairing(tv.pairingCode!!)
        until { wifi.state.value.isConnected }
    }

    private fun openWifiSection() {
        rule.onNodeWithText("Settings").performClick()
        rule.onNodeWithText("Wi-Fi remote").performScrollTo().performClick()
    }

    // A semantics click: the pairing notice's snackbar may lie over the button.
    private fun connect() = rule.onNodeWithText("Connect").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)

    @Test fun discoveryListsTvAndFillsItsAddress() {
        openWifiSection()
        // The NSD shadow lets the test play the system's part. It delivers a found service to the
        // app's discovery listeners, then answers the resolve through the service info callbacks.
        val nsd = shadowOf(rule.activity.getSystemService(NsdManager::class.java))
        val type = "_androidtvremote2._tcp"
        val found = NsdServiceInfo().apply { serviceName = "Den TV"; serviceType = type }
        nsd.getDiscoveryListeners(type)!!.forEach { it.onServiceFound(found) }
        val resolved = NsdServiceInfo().apply {
            serviceName = "Den TV"; port = tv.port; hostAddresses = listOf(InetAddress.getLoopbackAddress())
        }
        nsd.getServiceInfoCallbacks(found)!!.forEach { it.onServiceUpdated(resolved) }
        rule.onNodeWithText("Den TV", substring = true).performScrollTo().performClick()
        rule.onNodeWithText("127.0.0.1").assertExists()
        rule.onNodeWithText("${tv.port}").assertExists()
        // Going to the background must both clear the discovered list and remove the discovery
        // listeners.
        vm.background()
        assertTrue(wifi.discoveredDevices.value.isEmpty() && nsd.getDiscoveryListeners(type).isNullOrEmpty())
    }

    @Test fun pairingWithTheTvCodeConnectsAndAWrongCodeFails() {
        openWifiSection()
        rule.onNodeWithText("TV IP address").performScrollTo().performTextReplacement("127.0.0.1")
        rule.onNodeWithText("Port").performTextReplacement("${tv.port}")
        connect()
        until { tv.pairingCode != null && vm.pairing.value && !vm.busy.value }
        val code = tv.pairingCode!!
        val pin = rule.onNodeWithText("PIN (pairing only)")
        // Flips the lowest bit of the first hex byte, so a code of A1B2C3 becomes A0B2C3: same
        // length and format, but wrong.
        pin.performTextReplacement("%02X".format(code.take(2).toInt(16) xor 1) + code.drop(2))
        connect()
        until { wifi.state.value.error?.startsWith("Wrong code") == true && !vm.busy.value }
        assertFalse(wifi.state.value.isConnected)
        pin.performTextReplacement(code)
        connect()
        // Exactly one connection on the server shows the failed attempt left none open.
        until { wifi.state.value.isConnected && tv.connections == 1 }
        rule.onNodeWithText("Wi-Fi connected").assertExists()
        // The stored pairing carries the server's port and name.
        assertTrue(wifi.pairedDevices().any { it.port == tv.port && it.name == tv.name })
    }

    @Test fun backgroundDisconnectsAndForegroundReconnects() {
        pairAndConnect()
        vm.background()
        until { tv.connections == 0 }
        assertFalse(wifi.state.value.isConnected)
        vm.foreground()
        until { wifi.state.value.isConnected && tv.connections == 1 }
        vm.disconnect()
        until { tv.connections == 0 }
    }

    @Test fun keysTextAndAppLinksReachTheTv() {
        pairAndConnect()
        vm.tap(RemoteKey.HOME)
        until { tv.keys == listOf(RemoteKey.HOME.keyCode) }
        // Text is refused before the TV reports that an input field has focus.
        assertTrue(runBlocking { wifi.sendText("early") }.isFailure)
        tv.imeFocused = true
        until { wifi.details.value.imeReady }
        vm.sendText("news")
        until { tv.texts == listOf("news") }
        vm.launchApp(FavoriteApps.defaults[1])
        until { tv.appLinks == listOf(FavoriteApps.defaults[1].uri) }
    }

    @Test fun capabilitiesFollowTheHandshake() {
        // With only features 1 and 2 offered (value 3), the details report key support but neither
        // IME readiness nor app links, even though the server has IME focus; an app link is then
        // refused.
        tv.features = 1 or 2
        tv.imeFocused = true
        pairAndConnect()
        assertEquals(RemoteDetails(supportsKeys = true, imeReady = false, supportsAppLinks = false), wifi.details.value)
        assertTrue(runBlocking { wifi.launchApp("https://www.youtube.com") }.isFailure)
    }

    @Test fun aHostThatDoesNotAnswerGivesAMessage() {
        // A listening socket that never accepts: the TCP connect may complete through the backlog,
        // but nothing is ever sent back. The failure message must arrive within 10 s.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { silent ->
            val started = System.nanoTime()
            vm.connect(TvDevice("Quiet TV", "127.0.0.1", silent.localPort))
            until { wifi.state.value.error?.contains("did not answer") == true }
            assertTrue(System.nanoTime() - started < 10_000_000_000)
        }
    }
}
