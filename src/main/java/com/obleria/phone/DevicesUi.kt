/*
 * Builds the phone's device screen in Jetpack Compose: a Bluetooth remote card on top, followed by
 * collapsible sections for Wi-Fi connection, remote options, the TV companion, diagnostics and
 * capabilities. DevicesScreen collects the view model's flows as lifecycle-aware state and derives
 * status text and enable flags from them. Its buttons call back into RemoteViewModel or into the
 * callbacks passed in by the caller. Host, port and PIN text stay in saveable local state until
 * Connect turns them into a TvDevice for connectWifi. Settings changes go through
 * vm.updateSettings with a copy of the settings object. CompanionPairing, CompanionApps and
 * Presets are smaller composables that call the view model's companion and preset functions, using
 * a remembered coroutine scope where those calls suspend.
 */
package com.obleria.phone

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.obleria.model.Capability
import com.obleria.model.ConnectionPhase
import com.obleria.model.Support
import com.obleria.model.TransportKind
import com.obleria.model.TvDevice
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The four callback parameters are wired straight to buttons and are never called from anywhere
 * else here. The screen reads settings only from the parameter, so a toggle shows its new value
 * only after the caller passes updated settings back in.
 */
@Composable
fun DevicesScreen(
    vm: RemoteViewModel,
    settings: PhoneSettings,
    requestBluetooth: () -> Unit,
    enableBluetooth: () -> Unit,
    discoverable: () -> Unit,
    exportBluetooth: () -> Unit,
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED. Each new
    // value recomposes the parts of the screen that read it.
    val wifi by vm.wifi.state.collectAsStateWithLifecycle()
    val bt by vm.bluetooth.state.collectAsStateWithLifecycle()
    val btRegistered by vm.bluetooth.registered.collectAsStateWithLifecycle()
    val bonded by vm.bluetooth.hosts.collectAsStateWithLifecycle()
    val btDiagnostics by vm.bluetooth.diagnostics.collectAsStateWithLifecycle()
    val btSessionActive by vm.bluetoothSessionActive.collectAsStateWithLifecycle()
    val btSessionError by vm.bluetoothSessionError.collectAsStateWithLifecycle()
    val discovered by vm.wifi.discoveredDevices.collectAsStateWithLifecycle()
    val discoveryMessage by vm.wifi.discoveryMessage.collectAsStateWithLifecycle()
    val pairing by vm.pairing.collectAsStateWithLifecycle()
    val busy by vm.busy.collectAsStateWithLifecycle()
    val details by vm.wifi.details.collectAsStateWithLifecycle()
    val preferred by vm.repository.preference.collectAsStateWithLifecycle()

    // Host and port are seeded from the saved settings and survive configuration changes. The port
    // is held as text so the field can be edited freely, and it is parsed only when phoneTarget is
    // derived.
    var host by rememberSaveable { mutableStateOf(settings.lastHost) }
    var port by rememberSaveable { mutableStateOf(settings.lastPort.toString()) }
    var pin by rememberSaveable { mutableStateOf("") }
    // The effect is keyed on the saved host, so it runs again when that value changes, for example
    // when settings arrive after the first composition. It fills the field only if the field is
    // still blank, so text the user has typed is never overwritten.
    LaunchedEffect(settings.lastHost) {
        if (host.isBlank()) host = settings.lastHost
    }
    val validHost = host.trim().takeIf { it.isNotBlank() && it.matches(Regex("[a-zA-Z0-9.:%_-]+")) }
    // This yields null, which disables Connect, unless the host passed the pattern and the port
    // parses to 1..65535. For example, "99999" gets through the field filter but fails here.
    val phoneTarget = validHost?.let { h -> port.toIntOrNull()?.takeIf { it in 1..65535 }?.let { TvDevice(h, h, it) } }
    // Connecting and reconnecting both count as busy. This flag disables the connect buttons,
    // shows the progress bar and picks the "Connecting" wording.
    val busyBluetooth = bt.phase == ConnectionPhase.CONNECTING || bt.phase == ConnectionPhase.RECONNECTING
    // Branch order decides the text. A live connection wins first, then a busy phase, then
    // registration. So a phone that is registered while its phase is ERROR reads "Ready to pair on
    // your TV", and the error text appears only in the red message further down.
    val bluetoothSummary = when {
        bt.isConnected -> bt.deviceName?.let { "Connected to $it" } ?: "Bluetooth connected"
        busyBluetooth -> if (btRegistered) "Connecting to TV…" else "Preparing Bluetooth…"
        btRegistered -> "Ready to pair on your TV"
        bt.phase == ConnectionPhase.PERMISSION_REQUIRED -> "Nearby devices permission needed"
        bt.phase == ConnectionPhase.UNSUPPORTED -> "Bluetooth HID unavailable"
        bt.phase == ConnectionPhase.ERROR -> "Bluetooth setup needs attention"
        else -> "Not connected"
    }

    // The whole screen scrolls as one column, because the expanded sections can be taller than the
    // display.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Bluetooth remote", style = MaterialTheme.typography.titleMedium)
                Text(
                    bluetoothSummary,
                    color = if (bt.isConnected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The preferred transport is set before the caller's Bluetooth request runs. The
                // button stays disabled while a connection is in progress or already live.
                Button(
                    onClick = {
                        vm.preferTransport(TransportKind.BLUETOOTH)
                        requestBluetooth()
                    },
                    enabled = !busyBluetooth && !bt.isConnected,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                ) {
                    Text("Connect Bluetooth")
                }
                if (busyBluetooth) LinearProgressIndicator(Modifier.fillMaxWidth())
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // These two labels split the status into two stages: registration of the
                    // phone's profile, and a live link to the TV. A phone can be ready without
                    // being connected.
                    Text(
                        "1 · Phone ${if (btRegistered) "ready" else "not ready"}",
                        Modifier.weight(1f),
                        color = if (btRegistered) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    Text(
                        "2 · TV ${if (bt.isConnected) "connected" else "not connected"}",
                        Modifier.weight(1f),
                        color = if (bt.isConnected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                // Pairing instructions appear only in the gap between registration and connection,
                // which is when the TV side has to act.
                if (!bt.isConnected && btRegistered) {
                    Text(
                        "On your TV: Remotes & accessories → Pair accessory → select this phone.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    OutlinedButton(onClick = discoverable, Modifier.fillMaxWidth()) {
                        Text("Open TV discovery window")
                    }
                }
                // bt.message is shown in red only for the ERROR and UNSUPPORTED phases. In other
                // phases it appears only in the capabilities list.
                if (bt.phase == ConnectionPhase.ERROR || bt.phase == ConnectionPhase.UNSUPPORTED) {
                    Text(
                        bt.message,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The session error is a separate flow from the connection phase, so it is shown
                // whenever it is non-null, whatever the phase.
                btSessionError?.let {
                    Text(
                        it,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Each bonded host gets its own button that connects by address. These buttons are
                // disabled only while busy, not while already connected.
                if (bonded.isNotEmpty()) {
                    Text("Paired devices", style = MaterialTheme.typography.labelMedium)
                    bonded.forEach { device ->
                        OutlinedButton(
                            onClick = {
                                vm.preferTransport(TransportKind.BLUETOOTH)
                                vm.connectBluetoothHost(device.address)
                            },
                            enabled = !busyBluetooth,
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text(device.name) }
                    }
                }
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Reconnect is always enabled and calls connect directly, without changing the
                    // preferred transport. Stop all appears when any of the four Bluetooth flags
                    // is set.
                    TextButton(onClick = vm.bluetooth::connect) { Text("Reconnect") }
                    if (btSessionActive || btRegistered || bt.isConnected || busyBluetooth) {
                        TextButton(onClick = vm::disconnect) { Text("Stop all") }
                    }
                }
            }
        }

        DisclosureSection("Bluetooth help") {
            Text(
                "Connect Bluetooth prepares this phone as a keyboard/media remote and opens the system pairing flow. Allow the prompts, then pair from the TV.",
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                "If the TV already lists this as a phone, forget the old phone entry on the TV and the old TV bond in this phone’s system Bluetooth settings. Tap Connect Bluetooth, wait for Phone ready, then pair again from the TV’s accessory settings. ObleRia does not remove pairings automatically.",
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                "Phone ready means Android registered the remote profile. Only TV connected means a live HID connection. Some phone or TV firmware can reject HID.",
                style = MaterialTheme.typography.bodySmall,
            )
            OutlinedButton(onClick = enableBluetooth) { Text("Open Bluetooth settings") }
        }

        // The section's second argument is true while Wi-Fi is connected or while the pairing flag
        // is set.
        DisclosureSection("Wi-Fi remote", wifi.isConnected || pairing) {
            Text(
                if (wifi.isConnected) "Wi-Fi connected" else "Wi-Fi not connected",
                style = MaterialTheme.typography.bodyMedium,
            )
            discoveryMessage?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            // Tapping a discovered device only copies its host and port into the fields below.
            // Connecting still needs the Connect button.
            discovered.forEach { device ->
                OutlinedButton(
                    onClick = {
                        host = device.host
                        port = device.port.toString()
                    },
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("${device.name}\n${device.host}:${device.port}") }
            }
            // Input is trimmed on each change, so spaces cannot be typed into the host. The port
            // field keeps only digits and at most five of them, and range checking is left to
            // phoneTarget.
            OutlinedTextField(host, { host = it.trim() }, Modifier.fillMaxWidth(), label = { Text("TV IP address") }, singleLine = true)
            OutlinedTextField(port, { port = it.filter { c -> c.isDigit() }.take(5) }, Modifier.fillMaxWidth(), label = { Text("Port") }, singleLine = true)
            // Allows hexadecimal characters in either case, up to eight of them. The uppercase
            // test is used only for filtering, so lowercase letters are stored as typed. The field
            // is masked.
            OutlinedTextField(
                pin,
                { pin = it.filter { c -> c.isDigit() || c.uppercaseChar() in 'A'..'F' }.take(8) },
                Modifier.fillMaxWidth(),
                label = { Text("PIN (pairing only)") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
            )
            // The PIN is passed even when it is empty. The button is enabled only when the host
            // and port are valid and no other operation is busy.
            Button(
                onClick = { phoneTarget?.let { vm.connectWifi(it, pin) } },
                enabled = phoneTarget != null && !busy,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Connect") }
        }

        DisclosureSection("Remote options") {
            Text("Preferred connection", style = MaterialTheme.typography.labelMedium)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(
                    selected = preferred == TransportKind.BLUETOOTH,
                    onClick = { vm.preferTransport(TransportKind.BLUETOOTH) },
                    label = { Text("Bluetooth") },
                )
                FilterChip(
                    selected = preferred == TransportKind.WIFI,
                    onClick = { vm.preferTransport(TransportKind.WIFI) },
                    label = { Text("Wi-Fi") },
                )
            }
            // Each switch writes a copied settings object through the view model. The checked
            // state comes from the settings parameter, not from local state.
            SettingSwitch("Keep screen awake", settings.awake) { value -> vm.updateSettings { it.copy(awake = value) } }
            SettingSwitch("Haptic feedback", settings.haptics) { value -> vm.updateSettings { it.copy(haptics = value) } }
            SettingSwitch("Touchpad Home / Back gestures", settings.gestures) { value -> vm.updateSettings { it.copy(gestures = value) } }
            // chunked(2) lays the four layout names out as two rows: [Comfort, Large] and
            // [Compact, One hand]. weight(1f) gives the two chips in a row equal width. Selection
            // is an exact string match against settings.layout.
            listOf("Comfort", "Large", "Compact", "One hand").chunked(2).forEach { row ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    row.forEach { layout ->
                        FilterChip(
                            selected = settings.layout == layout,
                            onClick = { vm.updateSettings { it.copy(layout = layout) } },
                            label = { Text(layout) },
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            }
            // toInt truncates, so a stored value of 41.9 would be shown as 41 dp.
            Text("Swipe distance: ${settings.sensitivity.toInt()} dp", style = MaterialTheme.typography.bodySmall)
            // With 11 steps inside 24..96 the slider has 13 positions, 6 dp apart: 24, 30, 36 and
            // so on up to 96.
            Slider(
                settings.sensitivity,
                { value -> vm.updateSettings { it.copy(sensitivity = value) } },
                valueRange = 24f..96f,
                steps = 11,
            )
            Text("Lower values make the touchpad more sensitive.", style = MaterialTheme.typography.bodySmall)
        }

        DisclosureSection("TV companion") {
            CompanionPairing(vm)
        }

        DisclosureSection("Bluetooth diagnostics") {
            Text(
                "State: ${bt.phase.name} · session ${if (btSessionActive) "active" else "inactive"}",
                style = MaterialTheme.typography.bodySmall,
            )
            // Diagnostic events are printed in the order the flow provides them, one line each.
            btDiagnostics.events.forEach { event ->
                Text(event, style = MaterialTheme.typography.labelSmall)
            }
            OutlinedButton(onClick = exportBluetooth) { Text("Export local Bluetooth log") }
        }

        DisclosureSection("Capabilities & about") {
            // The list is rebuilt on every recomposition, so each status reflects the current
            // connection and handshake state.
            val capabilities = listOf(
                Capability(
                    "hid",
                    "Bluetooth HID registration",
                    when {
                        btRegistered -> Support.SUPPORTED
                        bt.phase == ConnectionPhase.PERMISSION_REQUIRED -> Support.PERMISSION_REQUIRED
                        bt.phase == ConnectionPhase.UNSUPPORTED -> Support.UNSUPPORTED
                        else -> Support.UNTESTED
                    },
                    bt.message,
                ),
                Capability(
                    "keys",
                    "Wi-Fi keys",
                    if (details.supportsKeys && wifi.isConnected) Support.SUPPORTED else Support.UNTESTED,
                    "Reported by the TV handshake; key behavior depends on firmware.",
                ),
                Capability(
                    "ime",
                    "Wi-Fi keyboard",
                    if (details.imeReady && wifi.isConnected) Support.SUPPORTED else Support.UNAVAILABLE,
                    "Open a compatible TV text field first.",
                ),
                Capability(
                    "links",
                    "TV app links",
                    if (details.supportsAppLinks && wifi.isConnected) Support.SUPPORTED else Support.UNTESTED,
                    "The Remote Service does not acknowledge app launch.",
                ),
                Capability("delay", "System speaker delay", Support.UNSUPPORTED, "Requires privileged audio routing access."),
                Capability("routes", "Independent app audio routes", Support.UNTESTED, "Verify observed routes in the TV companion lab."),
            )
            // Underscores in the enum name become spaces, so PERMISSION_REQUIRED is shown as
            // "PERMISSION REQUIRED".
            capabilities.forEach { capability ->
                Text(
                    "${capability.title}: ${capability.support.name.replace('_', ' ')}\n${capability.detail}",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Text(
                "ObleRia Remote · Unofficial · No ads or analytics\nPhone and TV compatibility still requires physical testing.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Spacer(Modifier.height(8.dp))
    }
}

/**
 * Stateless row: the label takes the remaining width and pushes the switch to the end. The caller
 * owns both the value and the change handler.
 */
@Composable
private fun SettingSwitch(text: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(text, Modifier.weight(1f))
        Switch(checked, onCheckedChange)
    }
}

/**
 * The IP and fingerprint survive configuration changes, but the access key is only remembered, so
 * it is cleared when the activity is recreated. The read button assigns a new pairing on
 * vm.companion before calling companionRead, and it needs all three fields non-blank. The snapshot
 * is parsed as JSON for fixedVolume: {"fixedVolume":true} disables A- and A+, a missing key
 * enables them, and text that fails to parse makes getOrDefault return true, which also disables
 * them. The sound-settings button is always enabled.
 */
@Composable
private fun CompanionPairing(vm: RemoteViewModel) { var ip by rememberSaveable { mutableStateOf("") }; var fingerprint by rememberSaveable{mutableStateOf("")}; var key by remember{mutableStateOf("")}; val info by vm.companionInfo.collectAsStateWithLifecycle(); OutlinedTextField(ip,{ip=it.trim()},Modifier.fillMaxWidth(),label={Text("TV IP")},singleLine=true); OutlinedTextField(fingerprint,{fingerprint=it},Modifier.fillMaxWidth(),label={Text("Fingerprint")}); OutlinedTextField(key,{key=it.trim()},Modifier.fillMaxWidth(),label={Text("Access key")},visualTransformation=PasswordVisualTransformation()); Button({vm.companion.pairing=CompanionClient.Pairing(ip,fingerprint,key);vm.companionRead()},enabled=ip.isNotBlank()&&key.isNotBlank()&&fingerprint.isNotBlank()){Text("Read companion")}; Text("Open the companion on the TV and explicitly start local access. Compare every fingerprint character. The TV session stops when its app leaves the foreground.",style=MaterialTheme.typography.bodySmall); info?.let{Text("Last verified TV snapshot; read again to refresh.",style=MaterialTheme.typography.labelSmall);Text(it,style=MaterialTheme.typography.bodySmall); val fixed=runCatching{JSONObject(it).optBoolean("fixedVolume",false)}.getOrDefault(true); Row{TextButton({vm.companionCommand("VOLUME_DOWN")},enabled=!fixed){Text("A-")};TextButton({vm.companionCommand("VOLUME_UP")},enabled=!fixed){Text("A+")}}; TextButton({vm.companionCommand("SOUND_SETTINGS")}){Text("Audio/Bluetooth settings")}} }

/**
 * The app list is held with remember only, so it is lost on recreation until it is loaded again.
 * Loads and launches run in the composition's scope, so they are cancelled if this composable
 * leaves the screen. Each entry is a name and package pair, and launching passes both values.
 */
@Composable fun CompanionApps(vm: RemoteViewModel) { val scope = rememberCoroutineScope(); var apps by remember { mutableStateOf<List<Pair<String,String>>>(emptyList()) }; OutlinedButton({scope.launch{apps=vm.companionApps()}}){ Text("Load TV app snapshot") }; apps.forEach { (name,pkg)-> TextButton({scope.launch{vm.launchCompanionApp(pkg,name)}}){ Text(name) } } }

/**
 * Each label maps to the index 0 to 3 passed to runPreset. The buttons are enabled only when the
 * checkbox is ticked and the active connection is live over Wi-Fi. The checkbox state is saveable,
 * but it starts unticked each time the composable first enters composition.
 */
@Composable fun Presets(vm: RemoteViewModel) { val scope = rememberCoroutineScope(); val active by vm.active.collectAsStateWithLifecycle(); var verified by rememberSaveable{mutableStateOf(false)}; SectionTitle("PRESETS", "Only use after checking these controls on your TV"); Row(verticalAlignment=Alignment.CenterVertically){Checkbox(verified,{verified=it}); Text("I confirmed playback, volume and app links work",style=MaterialTheme.typography.bodySmall)}; val modes = listOf("Movie Mode · open Netflix" to 0,"Music Mode · play" to 1,"Night Mode · volume down 3 steps" to 2,"YouTube Mode · open YouTube" to 3); val tvOk = verified && active.isConnected && active.transport==TransportKind.WIFI; modes.forEach { (label,preset)-> OutlinedButton({scope.launch{vm.runPreset(preset)}},Modifier.fillMaxWidth(),enabled=tvOk){Text(label)} } }
