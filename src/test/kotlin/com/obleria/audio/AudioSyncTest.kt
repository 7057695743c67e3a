/*
 * Drives the audio sync screen of the main activity under Robolectric and checks what reaches the
 * view model, the calibration store, the cache directory and the share chooser. Each test gets the
 * view model from the rule's activity and taps through on-screen text. The recording tests install
 * a microphone source that blocks every read on a latch. A recording therefore stays in progress
 * until the test releases it, so the test can act while it runs: tap again or leave the app.
 * Shared output is read back from the chooser intent that the activity starts.
 */
package com.obleria.audio

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import com.obleria.phone.MainActivity
import com.obleria.phone.RemoteViewModel
import java.io.File
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class AudioSyncTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Looked up on each access; the provider returns the same instance while the activity's view
     * model store lives, so this is the one the screen uses.
     */
    private val vm get() = ViewModelProvider(rule.activity)[RemoteViewModel::class.java]

    private fun openAudioSync() = rule.onNodeWithText("Audio sync").performClick()
    /**
     * Scrolls first, since the button may sit below the visible part of the sheet.
     */
    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Polls up to 200 times with 50 ms sleeps, about 10 s, idling the main looper between checks,
     * until the activity starts something. It then asserts that this is a chooser and returns the
     * intent wrapped inside it.
     */
    private fun shared(): Intent {
        repeat(200) { if (shadowOf(rule.activity).peekNextStartedActivity() == null) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() } }
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    }

    /** Grants the microphone and taps Record; the microphone gives nothing until the latch opens. */
    private fun startHeldRecording() = CountDownLatch(1).also { gate ->
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowAudioRecord.setSourceProvider { object : ShadowAudioRecord.AudioRecordSource {
            /**
             * The recorder thread waits here until the gate opens; returning the full size then
             * reports a complete read.
             */
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int { gate.await(); return size }
        } }
        openAudioSync()
        tap("Record 8 s")
    }

    @Test fun savedCalibrationIsListedAndSurvivesRestart() {
        openAudioSync()
        rule.onNodeWithText("Name").performTextInput("Soundbar")
        rule.onNodeWithText("Correction (ms)").performTextInput("-120")
        tap("Save calibration")
        rule.waitUntil(5_000) { vm.calibrations.value.isNotEmpty() }
        rule.onNodeWithText("Soundbar · -120 ms").assertExists()
        val reloaded = runBlocking { CalibrationStore(rule.activity).load() }.single()
        assertEquals(-120, reloaded.correction)
        assertTrue(reloaded.environment.has("outputs"))
    }

    @Test fun recordsOnceAndSharesAWav() {
        val gate = startHeldRecording()
        // A second tap while the button reads Recording…; the single chooser checked below shows
        // that only one share follows.
        tap("Recording…")
        gate.countDown()
        assertTrue(shared().hasExtra(Intent.EXTRA_STREAM))
        assertNull(shadowOf(rule.activity).nextStartedActivity)
        val wav = File(rule.activity.cacheDir, "recordings").listFiles()!!.single()
        // 8 s at 16,000 samples a second, 2 bytes each, is 256,000 data bytes; with the 44-byte
        // header the file is 256,044 bytes.
        assertEquals(44 + 16_000 * 2 * 8, wav.length().toInt())
        assertEquals("RIFF", String(wav.readBytes(), 0, 4))
    }

    @Test fun leavingTheAppCancelsRecordingWithoutFileOrMessage() {
        val gate = startHeldRecording()
        // Moving to CREATED stops the activity while the read is still blocked, so the cancel
        // happens mid-recording.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        gate.countDown()
        // Polls for up to about 10 s for the recording flag to drop, idling the main looper each
        // time.
        repeat(200) { if (vm.recording.value) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() } }
        assertEquals(false, vm.recording.value)
        assertTrue(File(rule.activity.cacheDir, "recordings").list().isNullOrEmpty())
        assertNull(vm.notice.value)
    }

    @Test fun refusedMicrophoneGivesMessage() {
        openAudioSync()
        tap("Record 8 s")
        val request = shadowOf(rule.activity).lastRequestedPermission
        // No permission was granted in this test, so Record asks for it; the denial is delivered
        // back through the activity's result callback.
        rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        rule.onNodeWithText("Microphone permission is needed to record.").assertExists()
    }

    @Test fun exportedReportHoldsCalibrationsEnvironmentAndBluetooth() {
        vm.saveCalibration("TV speakers", 40, "late", "fine", "")
        rule.waitUntil(5_000) { vm.calibrations.value.isNotEmpty() }
        openAudioSync()
        tap("Export report")
        val report = JSONObject(shared().getStringExtra(Intent.EXTRA_TEXT)!!)
        assertEquals(40, report.getJSONArray("measurements").getJSONObject(0).getInt("correctionMs"))
        assertTrue(report.getJSONObject("environment").has("musicMaxVolume"))
        assertTrue(report.getJSONObject("bluetooth").has("controller"))
    }

    @Test fun helpShowsStatusAndHowToConnect() {
        rule.onNodeWithText("Help").performClick()
        // onFirst because the status text can appear on more than one node of the help page.
        rule.onAllNodesWithText("Not connected").onFirst().assertExists()
        rule.onNodeWithText("HOW TO CONNECT").assertExists()
    }
}
