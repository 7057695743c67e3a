package com.obleria.stubs

import android.view.View
import androidx.compose.ui.test.TestContext
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Compose's captureToImage() first "forces a redraw" and waits (2 s) for a frame-commit callback or
 * an OnDrawListener. Robolectric 4.18.1 (SDK 35) never delivers either (robolectric#8071), so the
 * capture times out. Skipping that wait is enough: the PixelCopy that follows is served by
 * ShadowPixelCopy, which renders the view hierarchy itself (NATIVE graphics, hardware mode).
 */
@Implements(className = "androidx.compose.ui.test.android.WindowCapture_androidKt", isInAndroidSdk = false)
class ShadowComposeWindowCapture {
    companion object {
        @JvmStatic @Implementation
        fun forceRedraw(view: View, testContext: TestContext) = Unit
    }
}
