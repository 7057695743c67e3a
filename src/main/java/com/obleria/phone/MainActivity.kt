package com.obleria.phone

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.speech.RecognizerIntent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import java.io.File

/** The app's start: shows ObleRiaApp and hands it the platform's screens, permissions and sharing. */
class MainActivity : ComponentActivity() {
    // The factory is this activity's own, so the view model gets this activity's application.
    private val vm: RemoteViewModel by viewModels { ViewModelProvider.AndroidViewModelFactory(application) }

    private val bluetoothPermissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        // The session checks the permissions itself and reports a refusal in its state.
        vm.startBluetoothSession()
    }

    private val microphonePermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) vm.record(::shareRecording) else vm.message("Microphone permission is needed to record.")
    }

    private val speech = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()?.let(vm::voice)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            ObleRiaApp(
                vm,
                requestBluetooth = {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) bluetoothPermissions.launch(
                        arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_SCAN)
                    ) else vm.startBluetoothSession()
                },
                enableBluetooth = { open(Intent(Settings.ACTION_BLUETOOTH_SETTINGS)) },
                discoverable = { open(Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE)) },
                speak = {
                    runCatching {
                        speech.launch(
                            Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US")
                        )
                    }.onFailure { vm.message("Speech recognition is not available on this phone.") }
                },
                record = { microphonePermission.launch(Manifest.permission.RECORD_AUDIO) },
                export = { shareText("ObleRia report", vm.reportText()) },
                exportTv = { vm.readCompanionReport { vm.companionReport.value?.let { shareText("ObleRia TV report", it) } } },
                exportBluetooth = { shareText("ObleRia Bluetooth log", vm.bluetoothReportText()) },
            )
        }
    }

    override fun onStart() {
        super.onStart()
        vm.foreground()
    }

    override fun onStop() {
        vm.background()
        super.onStop()
    }

    private fun open(intent: Intent) {
        try { startActivity(intent) } catch (_: ActivityNotFoundException) { vm.message("This phone has no screen for that.") }
    }

    private fun shareText(title: String, text: String) =
        open(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("application/json").putExtra(Intent.EXTRA_TEXT, text), title))

    private fun shareRecording(file: File) {
        val uri = FileProvider.getUriForFile(this, "$packageName.files", file)
        val send = Intent(Intent.ACTION_SEND).setType("audio/wav").putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        open(Intent.createChooser(send, "ObleRia recording"))
    }
}
