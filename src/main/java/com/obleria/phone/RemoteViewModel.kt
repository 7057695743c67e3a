/*
 * Combines a Wi-Fi TV remote, a shared Bluetooth HID session and an HTTP-style TV companion client
 * into one screen-facing state. Remote commands go through RemoteRepository, which routes them to
 * the preferred transport, and every outcome is turned into a single user-facing text in notice by
 * report and message. Saved PhoneSettings drive the preferred transport, keep-screen-on and
 * Bluetooth takeover. The UI must call foreground and background as it resumes and pauses, because
 * those calls start and stop connections. Companion requests record the pairing they started with
 * and drop results if it changed in the meantime.
 */
package com.obleria.phone

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.obleria.audio.AudioEnvironment
import com.obleria.audio.CalibrationMeasurement
import com.obleria.audio.CalibrationStore
import com.obleria.audio.MicrophoneCapture
import com.obleria.bluetooth.HidRemoteController
import com.obleria.core.RemoteRepository
import com.obleria.core.VoiceAction
import com.obleria.core.VoiceCommands
import com.obleria.model.AppShortcut
import com.obleria.model.ConnectionState
import com.obleria.model.FavoriteApps
import com.obleria.model.RemoteKey
import com.obleria.model.TransportKind
import com.obleria.model.TvDevice
import com.obleria.model.TvShortcut
import com.obleria.model.VideoPreset
import com.obleria.network.AndroidTvRemote
import java.io.File
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * viewModelScope is cancelled when the ViewModel is cleared, so every coroutine launched here ends
 * then; onCleared only releases the transports.
 */
class RemoteViewModel(application: Application) : AndroidViewModel(application) {
    val wifi = AndroidTvRemote(application, viewModelScope)
    private val bluetoothSession = BluetoothRemoteSession.get(application)
    val bluetooth: HidRemoteController = bluetoothSession.controller
    val bluetoothSessionActive: StateFlow<Boolean> = bluetoothSession.active
    val bluetoothSessionError: StateFlow<String?> = bluetoothSession.error
    /**
     * Bluetooth is the preferred transport from construction until init applies the saved
     * transport, which may change it.
     */
    val repository = RemoteRepository(wifi, bluetooth).apply { setPreferred(TransportKind.BLUETOOTH) }
    private val preferences = PhonePreferences(application)
    /**
     * Eager sharing with PhoneSettings() as the seed means settings.value is readable at once, but
     * it holds defaults until the preferences flow first emits.
     */
    val settings = preferences.flow.stateIn(viewModelScope, SharingStarted.Eagerly, PhoneSettings())
    /**
     * The combined values are ignored: any change in either transport's state or in the preference
     * re-reads the active transport's current state. For example, switching the preference to
     * Wi-Fi while Wi-Fi is connected makes active show the Wi-Fi state.
     */
    val active = combine(wifi.state, bluetooth.state, repository.preference) { _, _, _ ->
        repository.active().state.value
    }.stateIn(viewModelScope, SharingStarted.Eagerly, ConnectionState())
    val notice = MutableStateFlow<String?>(null)
    val pairing = wifi.state.map { it.isPairing }.stateIn(viewModelScope, SharingStarted.Eagerly, false)
    val busy = MutableStateFlow(false)
    val companion = CompanionClient()
    val companionInfo = MutableStateFlow<String?>(null)
    val companionReport = MutableStateFlow<String?>(null)
    val videoState = MutableStateFlow(VideoUiState())
    private var featureJob: Job? = null
    /**
     * Measured in elapsedRealtime milliseconds; starting at 0 lets the first failure through once
     * the device has been up two seconds.
     */
    private var lastPointerErrorAt = 0L
    /**
     * The dispatcher checks only the Bluetooth state for connectivity, while motion and clicks go
     * through the repository; sendMotion returns whether the send succeeded.
     */
    private val pointer = PointerDispatcher(
        scope = viewModelScope,
        isConnected = { bluetooth.state.value.isConnected },
        sendMotion = { motion ->
            val result = repository.movePointer(motion.dx, motion.dy, motion.wheel)
            result.onFailure {
                // Show at most one cursor error every two seconds.
                val now = SystemClock.elapsedRealtime()
                // Example: failures at 10 000 ms and 11 500 ms show one message; the next one is
                // shown only at 12 000 ms or later.
                if (now - lastPointerErrorAt >= 2_000L) {
                    lastPointerErrorAt = now
                    message(it.message ?: "The TV cursor request failed. Check Bluetooth in Devices.")
                }
            }
            result.isSuccess
        },
        sendClick = { right -> report(repository.clickPointer(right)) }
    )
    val calibrationStore = CalibrationStore(application)
    val calibrations = MutableStateFlow<List<CalibrationMeasurement>>(emptyList())
    val recording = MutableStateFlow(false)
    private var recordingJob: Job? = null
    private var reconnectJob: Job? = null

    init {
        // Calibrations stay empty until this load finishes; saveCalibration later replaces the
        // list with what the store returns.
        viewModelScope.launch { calibrations.value = calibrationStore.load() }
        // The saved transport is applied once at startup; later changes go through
        // preferTransport, which updates the repository and the saved settings together.
        viewModelScope.launch { repository.setPreferred(preferences.flow.first().transport) }
        viewModelScope.launch {
            // Reducing settings to this pair and dropping repeats means edits such as lastHost do
            // not re-apply keep-screen-on or takeover.
            settings.map { PhoneAppConfig(it.awake, it.bluetoothTakeOver) }
                .distinctUntilChanged()
                .collect { config ->
                    getApplication<Application>().setKeepScreenOn(config.screenAwake)
                    bluetoothSession.setTakeOverEnabled(config.bluetoothTakeOver)
                }
        }
        // Both error flows are StateFlows, so a repeated identical error does not emit again; each
        // hint overwrites whatever notice held.
        viewModelScope.launch { bluetoothSession.error.collect { error ->
            if (error == BluetoothRemoteSession.FOREGROUND_REQUIRED) {
                message("Bluetooth is active. Keep ObleRia open: switching away can interrupt the HID session on some Android phones.")
            }
        } }
        viewModelScope.launch { bluetooth.state.collect { state ->
            if (state.error == BluetoothController.FOREGROUND_LOST) {
                message("Bluetooth HID is connected. Bring ObleRia to the foreground if an Allow prompt or connection problem appears.")
            } else if (state.error == BluetoothController.BACKGROUND_HINT) {
                message("Keep ObleRia open until this Bluetooth connection settles. Some Android versions suspend the Remote input channel outside the app.")
            }
        } }
    }

    /**
     * The transform is applied to the settings snapshot at call time and saved asynchronously;
     * settings reflects it only after the preferences flow emits.
     */
    fun updateSettings(transform: (PhoneSettings) -> PhoneSettings) {
        viewModelScope.launch { preferences.save(transform(settings.value)) }
    }

    /**
     * Gates reconnectLast: a reconnect job started while the UI is not resumed exits without
     * connecting.
     */
    private var resumed = false

    /**
     * Order: refresh bonded hosts, restart the HID controller only when a session is active, then
     * try the Wi-Fi reconnect, which needs resumed already set.
     */
    fun foreground() {
        resumed = true
        bluetooth.refreshBondedHosts()
        if (bluetoothSession.active.value) bluetooth.start()
        reconnectLast()
    }

    /**
     * Wi-Fi is fully disconnected here, while Bluetooth is only told the UI went to the
     * background, so the HID session may continue.
     */
    fun background() {
        stopPointer()
        resumed = false
        bluetoothSession.uiBackground()
        wifi.stopDiscovery()
        wifi.disconnect()
        recordingJob?.cancel()
        reconnectJob?.cancel()
    }

    fun reconnectLast() {
        // Only one reconnect attempt runs at a time; a call during an active attempt is ignored.
        if (reconnectJob?.isActive == true) return
        reconnectJob = viewModelScope.launch {
            if (!resumed || wifi.state.value.isConnected || pairing.value) return@launch
            val preferred = preferences.flow.first()
            // The host and port must both match the last saved pair; if no paired device matches,
            // nothing happens and no message is shown.
            wifi.pairedDevices().firstOrNull { it.host == preferred.lastHost && it.port == preferred.lastPort }?.let { wifi.connect(it) }
        }
    }

    /**
     * notice holds only the latest text, so a new message replaces one that has not been shown
     * yet.
     */
    fun message(text: String) { notice.value = text }

    fun preferTransport(kind: TransportKind) {
        repository.setPreferred(kind); updateSettings { it.copy(transport = kind) }
    }

    /**
     * The Result is returned so the caller can react, and a failure is also shown as a message.
     */
    fun startBluetoothSession(): Result<Unit> {
        preferTransport(TransportKind.BLUETOOTH)
        return bluetoothSession.start().onFailure {
            message(it.message ?: "Bluetooth could not start. Try Connect Bluetooth again.")
        }
    }

    fun stopBluetoothSession() = bluetoothSession.stop()

    fun connectBluetoothHost(address: String) {
        preferTransport(TransportKind.BLUETOOTH)
        bluetoothSession.connect(address).onFailure { message(it.message ?: "Bluetooth could not start. Try Connect Bluetooth again.") }
    }

    /**
     * Builds a diagnostics JSON document indented by two spaces; a missing session error is
     * written as JSONObject.NULL so the key is always present.
     */
    fun bluetoothReportText(): String = JSONObject()
        .put("schema", "obleria-bluetooth-diagnostics/v1")
        .put("appVersion", "0.2.1")
        .put("createdAt", Instant.now().toString())
        .put("manufacturer", android.os.Build.MANUFACTURER)
        .put("phoneModel", android.os.Build.MODEL)
        .put("android", android.os.Build.VERSION.RELEASE)
        .put("sdk", android.os.Build.VERSION.SDK_INT)
        .put("build", android.os.Build.DISPLAY)
        .put("foregroundSessionActive", bluetoothSession.active.value)
        .put("sessionError", bluetoothSession.error.value ?: JSONObject.NULL)
        .put("controller", bluetooth.diagnosticReport())
        .put("physicalKeyAcceptanceVerified", false)
        .toString(2)

    /**
     * Returns success so that repeat loops and presets can stop at the first failed press.
     */
    suspend fun key(key: RemoteKey): Boolean {
        val result = repository.press(key)
        result.onFailure { message(it.message ?: "Command failed. Reconnect from Devices.") }
        return result.isSuccess
    }

    fun tap(key: RemoteKey) { viewModelScope.launch { key(key) } }

    private var heldJob: Job? = null

    /** Sends [key] once; a repeating key is sent again every 120 ms after 400 ms until releaseActive(). */
    fun pressActive(key: RemoteKey, repeating: Boolean = false) {
        // Cancelling first prevents two held keys from repeating at once.
        heldJob?.cancel()
        tap(key)
        // Holding a key for one second sends it at about 0, 400, 520, 640, 760, 880 and 1000 ms; a
        // failed send ends the loop.
        if (repeating) heldJob = viewModelScope.launch { delay(400); while (key(key)) delay(120) }
    }

    fun releaseActive() { heldJob?.cancel() }

    /** Preset buttons of the Macros page: 0 Netflix, 1 play, 2 volume down three steps, 3 YouTube. */
    suspend fun runPreset(preset: Int) {
        when (preset) {
            // first throws if the defaults have no entry with this name.
            0 -> launchApp(FavoriteApps.defaults.first { it.name == "Netflix" })
            1 -> key(RemoteKey.PLAY_PAUSE)
            // The return leaves runPreset, so if the second press fails, the volume drops only one
            // step.
            2 -> repeat(3) { if (!key(RemoteKey.VOLUME_DOWN)) return }
            3 -> launchApp(FavoriteApps.defaults.first { it.name == "YouTube" })
        }
    }

    fun movePointer(dx: Int, dy: Int) = enqueuePointer(dx, dy, 0)
    /**
     * Only the wheel is clamped: 30 becomes 12 and -40 becomes -12; dx and dy pass through
     * unchanged.
     */
    fun scrollPointer(amount: Int) = enqueuePointer(0, 0, amount.coerceIn(-12, 12))
    private fun enqueuePointer(dx: Int, dy: Int, wheel: Int) { pointer.move(dx, dy, wheel) }
    fun stopPointer() = pointer.cancel()
    fun cancelPointerMotion() = stopPointer()
    fun clickPointer(right: Boolean = false) = pointer.click(right)

    /**
     * Skipped while any feature command runs too, because both share featureJob.
     */
    fun refreshVideoState() {
        if (featureJob?.isActive == true) return
        featureJob = viewModelScope.launch { readVideoState() }
    }

    /**
     * Without a pairing this sets a message without loading and sends no request.
     */
    private suspend fun readVideoState() {
        val session = companion.pairing ?: run {
            videoState.value = VideoUiState(message = "Pair the TV companion in Devices, then keep it open on the TV.")
            return
        }
        videoState.value = videoState.value.copy(loading = true)
        companion.request("/v1/info").fold(
            onSuccess = { raw ->
                // Responses for a pairing that has since changed are dropped.
                if (session == companion.pairing) videoState.value = runCatching { VideoUiState.fromInfo(JSONObject(raw)) }
                    .getOrElse { VideoUiState(message = "TV feature information could not be read.") }
            },
            onFailure = {
                if (session == companion.pairing) {
                    videoState.value = VideoUiState(message = it.message ?: "Reopen and pair the TV companion.")
                }
            }
        )
        // If the pairing changed, neither branch above wrote, so loading is still true; this
        // clears it with a hint.
        if (session != companion.pairing && videoState.value.loading) {
            videoState.value = VideoUiState(message = "Companion pairing changed. Refresh TV availability.")
        }
    }

    fun openTvShortcut(shortcut: TvShortcut) {
        // Only a connected active transport makes TvShortcut.ALL press the Settings key instead of
        // using the companion; companionInfo is cleared because that screen ends companion access.
        if (shortcut == TvShortcut.ALL && repository.active().state.value.isConnected) {
            tap(RemoteKey.SETTINGS)
            companionInfo.value = null
            videoState.value = VideoUiState(
                message = "Opening TV settings ends companion access. Reopen it for another direct shortcut."
            )
            return
        }
        featureCommand(shortcut.command, closeOnSuccess = true)
    }

    fun openTvSettings() = openTvShortcut(TvShortcut.ALL)

    fun applyVideoPreset(preset: VideoPreset) = featureCommand(preset.command)
    fun stopVideoTint() = featureCommand(VideoPreset.OFF.command)

    private fun featureCommand(command: String, closeOnSuccess: Boolean = false) {
        // A second request is rejected while one is in flight; message returns Unit, so the early
        // return is valid.
        if (featureJob?.isActive == true) return message("Wait for the TV response before trying again.")
        featureJob = viewModelScope.launch {
            val session = companion.pairing
            videoState.value = videoState.value.copy(loading = true)
            companion.request("/v1/command", JSONObject().put("command", command)).fold(
                onSuccess = { raw ->
                    if (session != companion.pairing) return@fold
                    val response = runCatching { JSONObject(raw) }.getOrNull()
                    if (response?.optBoolean("ok", false) != true) {
                        videoState.value = VideoUiState(message = "The TV did not confirm this request.")
                    } else {
                        val result = response.optString("result", "Request accepted by the TV.")
                        message(result)
                        if (closeOnSuccess) {
                            companionInfo.value = null
                            videoState.value = VideoUiState(
                                message = "Reopen and pair the TV companion for another direct shortcut."
                            )
                        } else readVideoState()
                    }
                },
                onFailure = {
                    if (session == companion.pairing) {
                        // The local value shares the method's name; message(message) still calls
                        // the method, because a String cannot be invoked.
                        val message = it.message ?: "TV request failed. Reopen and pair the companion."
                        videoState.value = VideoUiState(message = message)
                        message(message)
                    }
                }
            )
            if (session != companion.pairing && videoState.value.loading) {
                videoState.value = VideoUiState(message = "Companion pairing changed. Refresh TV availability.")
            }
        }
    }

    fun sendText(text: String) {
        viewModelScope.launch {
            report(repository.sendText(text), "Text sent. Check the focused field on the TV.")
        }
    }

    fun launchApp(app: AppShortcut) {
        viewModelScope.launch {
            report(repository.launchApp(app.uri), "Launch request sent. The TV must have a compatible app handler.")
        }
    }

    fun voice(text: String) = when (val action = VoiceCommands.parse(text)) {
        is VoiceAction.Key -> tap(action.key)
        is VoiceAction.App -> launchApp(action.shortcut)
        null -> message("Command not recognized. Try “Volume up”, “Go Home”, or “Open YouTube”.")
    }

    /**
     * The host is saved before connecting, so reconnectLast targets this device even if the
     * connection fails.
     */
    fun connect(device: TvDevice) {
        viewModelScope.launch {
            preferences.save(settings.value.copy(lastHost = device.host, lastPort = device.port))
            report(wifi.connect(device))
        }
    }

    /** Connects a paired TV, completes a pairing under way with [pin], or begins pairing. */
    fun connectWifi(device: TvDevice, pin: String) = when {
        // A device that is already paired wins over a pairing in progress; pin is used only to
        // finish pairing.
        wifi.pairedDevices().any { it.host == device.host && it.port == device.port } -> connect(device)
        pairing.value -> finishPairing(pin)
        else -> pair(device)
    }

    /** "Stop all": every transport. */
    fun disconnect() {
        stopPointer()
        wifi.disconnect()
        stopBluetoothSession()
    }

    fun pair(device: TvDevice) {
        if (busy.value) return
        viewModelScope.launch {
            busy.value = true
            try {
                val result = wifi.beginPairing(device)
                // The last host is saved only when pairing starts successfully.
                if (result.isSuccess) preferences.save(settings.value.copy(lastHost = device.host, lastPort = device.port))
                report(result, "Enter the six-character code now shown on your TV.")
            } finally { busy.value = false }
        }
    }

    fun finishPairing(code: String) {
        if (busy.value) return
        viewModelScope.launch {
            busy.value = true
            // busy is cleared in finally, so a thrown error cannot leave later pairing calls
            // blocked.
            try { report(wifi.completePairing(code)) } finally { busy.value = false }
        }
    }

    fun companionRead() {
        viewModelScope.launch {
            val session = companion.pairing
            // Cleared first so stale info is not shown while loading; a failure is reported even
            // if the pairing changed, unlike success.
            companionInfo.value = null
            companion.request("/v1/info").mapCatching { JSONObject(it).toString(2) }
                .onSuccess { rendered ->
                    if (session == companion.pairing) {
                        companionInfo.value = rendered
                        videoState.value = VideoUiState.fromInfo(JSONObject(rendered))
                    }
                }
                .onFailure { message(it.message ?: "Companion connection failed.") }
        }
    }

    fun readCompanionReport(onReady: () -> Unit) {
        viewModelScope.launch {
            val session = companion.pairing
            companionReport.value = null
            companion.request("/v1/report").mapCatching { JSONObject(it).toString(2) }
                .onSuccess { rendered ->
                    if (session == companion.pairing) {
                        companionReport.value = rendered
                        // onReady runs only when the report was read for the pairing current at
                        // request start.
                        onReady()
                    }
                }
                .onFailure { message(it.message ?: "TV report could not be read. Reopen the companion and its local session.") }
        }
    }

    /** The TV's launchable apps as (name, package), from the companion. */
    suspend fun companionApps(): List<Pair<String, String>> = companion.request("/v1/apps")
        .mapCatching { raw ->
            val apps = JSONObject(raw).getJSONArray("apps")
            (0 until apps.length()).map { apps.getJSONObject(it).run { getString("name") to getString("package") } }
        }
        .onFailure { message(it.message ?: "TV apps could not be read.") }
        .getOrDefault(emptyList())

    suspend fun launchCompanionApp(pkg: String, name: String) = report(
        companion.request("/v1/command", JSONObject().put("command", "LAUNCH_APP").put("package", pkg))
            .mapCatching { check(JSONObject(it).optBoolean("ok")) { "The TV did not confirm this request." } },
        "Opening $name on the TV."
    )

    fun companionCommand(command: String) {
        viewModelScope.launch {
            // The body is discarded, so success here means the request succeeded, not that the TV
            // confirmed it.
            val result = companion.request("/v1/command", JSONObject().put("command", command)).map { }
            report(result, "Companion command completed.")
            if (result.isSuccess) {
                // Commands ending in SETTINGS clear the info instead of re-reading it, matching
                // openTvShortcut.
                if (command.endsWith("SETTINGS")) companionInfo.value = null else companionRead()
            }
        }
    }

    fun saveCalibration(name: String, correction: Int, before: String, after: String, notes: String) {
        viewModelScope.launch {
            val environment = AudioEnvironment.read(getApplication())
            // Keyed by wall-clock milliseconds; add returns the full list, which replaces
            // calibrations.
            val measurement = CalibrationMeasurement(System.currentTimeMillis(), name, correction, before, after, notes, environment)
            calibrations.value = calibrationStore.add(measurement)
        }
    }

    /**
     * The Bluetooth diagnostics are parsed back from their text and nested under the bluetooth key
     * of the calibration report.
     */
    fun reportText(): String = JSONObject(
        calibrationStore.report(
            AudioEnvironment.read(getApplication()),
            calibrations.value,
            "Phone microphone/manual estimates; run tone test in TV companion. TV info: ${companionInfo.value ?: "not connected"}"
        )
    ).put("bluetooth", JSONObject(bluetoothReportText())).toString(2)

    fun record(onFinished: (File) -> Unit) {
        // Only one recording at a time; the flag is set inside the coroutine and cleared in
        // finally.
        if (recording.value) return
        recordingJob = viewModelScope.launch {
            recording.value = true
            try { onFinished(MicrophoneCapture.recordEightSeconds(getApplication())) }
            catch (error: CancellationException) { throw error }
            catch (error: Exception) { message(error.message ?: "Recording failed.") }
            finally { recording.value = false }
        }
    }

    /**
     * A null success text means success is silent; a failure without a message gets the generic
     * text.
     */
    private fun report(result: Result<*>, success: String? = null) {
        result
            .onSuccess { success?.let(::message) }
            .onFailure { message(it.message ?: "Operation failed. Check Devices.") }
    }

    /**
     * Jobs need no cancelling here because viewModelScope is already cancelled; only the pointer,
     * Bluetooth UI state and Wi-Fi are released.
     */
    override fun onCleared() {
        stopPointer()
        bluetoothSession.uiBackground()
        wifi.disconnect(); wifi.stopDiscovery()
    }
}
