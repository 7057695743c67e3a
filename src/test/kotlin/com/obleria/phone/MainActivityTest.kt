/*
 * Walks a freshly launched MainActivity under Robolectric through the Macros, Settings and Help
 * pages and back to Remote, checking a heading on each. It then opens and closes the TV shortcuts
 * and Video enhancements sheets and the Arrange dialog. Last, it checks that a message sent
 * through the view model shows on screen. The single test runs as one sequence, so each step
 * depends on the page the previous step left open, and the Remote page must be back before its
 * sheets can be reached with performScrollTo.
 */
package com.obleria.phone

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun pagesSheetsDialogAndNotice() {
        rule.onNodeWithText("Macros").performClick()
        rule.onNodeWithText("FAVOURITE APPS").assertExists()
        rule.onNodeWithText("Settings").performClick()
        rule.onNodeWithText("Bluetooth remote").assertExists()
        rule.onNodeWithText("Help").performClick()
        rule.onNodeWithText("HOW TO CONNECT").assertExists()
        rule.onNodeWithText("Remote").performClick()

        rule.onNodeWithText("Shortcuts").performScrollTo().performClick()
        rule.onNodeWithText("TV shortcuts").assertExists()
        rule.onNodeWithContentDescription("Close TV shortcuts").performClick()
        rule.waitForIdle()
        rule.onNodeWithText("TV shortcuts").assertDoesNotExist()
        rule.onNodeWithText("Video").performScrollTo().performClick()
        rule.onNodeWithText("Video enhancements").assertExists()
        rule.onNodeWithContentDescription("Close Video enhancements").performClick()
        rule.waitForIdle()
        rule.onNodeWithText("Video enhancements").assertDoesNotExist()

        rule.onNodeWithText("More controls").performScrollTo().performClick()
        rule.onNodeWithText("Arrange").performScrollTo().performClick()
        rule.onNodeWithText("Arrange More controls").assertExists()
        rule.onNodeWithText("Cancel").performClick()
        rule.onNodeWithText("Arrange More controls").assertDoesNotExist()

        // ViewModelProvider on the activity hands back the RemoteViewModel the screen already
        // uses, so message() here changes the same state the UI draws.
        ViewModelProvider(rule.activity)[RemoteViewModel::class.java].message("Hello from the view model")
        rule.onNodeWithText("Hello from the view model").assertExists()
    }
}
