package com.obleria.phone

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared button labels and the tint disclosure text for the TV features screen.
object TvFeaturesUiComposables {
    /**
     * Each label is typed as a RowScope content lambda so it can be passed straight into a
     * Material3 Button's content slot. Because it is a val, every caller shares one lambda
     * instance.
     */
    internal val refreshTvAvailabilityLabel: @Composable (RowScope.() -> Unit) =
        { Text("Refresh TV availability") }
    internal val previewOnTvLabel: @Composable (RowScope.() -> Unit) =
        { Text("Preview look on TV") }
    internal val hdrUnavailableLabel: @Composable (RowScope.() -> Unit) =
        { Text("Apply HDR to video: unavailable") }
    internal val restorePictureLabel: @Composable (RowScope.() -> Unit) =
        { Text("Restore original picture") }
    internal val stopTintLabel: @Composable (RowScope.() -> Unit) =
        { Text("Stop tint") }
    internal val refreshTvLabel: @Composable (RowScope.() -> Unit) =
        { Text("Refresh TV") }
    /**
     * The ColumnScope receiver means this must run inside a Column, which stacks the three
     * paragraphs in the order shown. All three use bodySmall and Quiet, so they read as one
     * disclosure.
     */
    internal val tintDisclosureText: @Composable (ColumnScope.() -> Unit) =
        {
            Text(
                text = "A light colour layer appears over TV apps when the TV permits it. Protected video and some apps may hide it. The sample above previews the colour; check the actual picture on your TV.",
                style = MaterialTheme.typography.bodySmall,
                color = Quiet,
            )
            Text(
                text = "Tints turn off after 10 minutes, when the TV screen turns off or when the companion process ends. Reopen Companion → Video to stop sooner. Leaving the companion ends phone access until you start and pair a new secure session.",
                style = MaterialTheme.typography.bodySmall,
                color = Quiet,
            )
            Text(
                text = "For real HDR, brightness and picture modes, use TV shortcuts → Picture & display.",
                style = MaterialTheme.typography.bodySmall,
                color = Quiet,
            )
        }
    internal val setUpCompanionLabel: @Composable (RowScope.() -> Unit) =
        { Text("Set up TV Companion") }
}
