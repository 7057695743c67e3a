// The README's start command (mvn -q test -Dtest=AppLauncher): starts the stand-ins of the TV's remote
// service and of the TV companion on 127.0.0.1, launches MainActivity under Robolectric (the app's host
// here), points the app's last Wi-Fi TV at the stand-in, prints what the first screen shows and saves a
// screenshot to target/screens/remote.png.
package com.obleria.stubs

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import com.obleria.phone.MainActivity
import com.obleria.phone.PhonePreferences
import com.obleria.phone.PhoneSettings
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowComposeWindowCapture::class, ShadowBluetoothHidDevice::class])
class AppLauncher {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        val tv = TvRemoteServer().start()
        CompanionServer().use { companion ->
            println("TV remote service stand-in: 127.0.0.1:${tv.port} (pairing on ${tv.pairingPort})")
            println("TV companion stand-in: ${companion.address}, fingerprint ${companion.fingerprint}, access key ${companion.accessKey}")
            runBlocking { PhonePreferences(rule.activity.application).save(PhoneSettings(lastHost = "127.0.0.1", lastPort = tv.port)) }
            rule.waitForIdle()
            println("First screen shows:")
            rule.onAllNodes(SemanticsMatcher("anything") { true }).fetchSemanticsNodes().forEach { node ->
                val words = node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")
                    ?: node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")
                words?.let { println("  $it") }
            }
            val screen = rule.onRoot().captureToImage().asAndroidBitmap()
            File("target/screens").mkdirs()
            File("target/screens/remote.png").outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: target/screens/remote.png (${screen.width}x${screen.height})")
        }
        tv.stop()
    }
}
