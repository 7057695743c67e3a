package com.obleria.phone

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.obleria.model.ConnectionState
import com.obleria.model.FavoriteApps
import com.obleria.model.RemoteKey

private val Quiet = Color(0xFF9DADB5)

/** App shortcuts and user-defined favourite keys. */
@Composable
fun AppsScreen(model: RemoteViewModel, state: ConnectionState) {
    val wifi by model.wifi.state.collectAsStateWithLifecycle()
    // The page scrolls because it grows with each favourite added.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SectionTitle("FAVOURITE APPS", "Launch through the TV’s registered links")
        // App links are enabled by the Wi‑Fi state, not the passed connection state, so shortcuts
        // can be unavailable even while key taps work.
        FavoriteApps.defaults.forEach { app ->
            Card(
                onClick = { model.launchApp(app) },
                enabled = wifi.isConnected,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Row(
                    modifier = Modifier.padding(20.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Surface(
                        shape = RoundedCornerShape(12.dp),
                        color = Color(0xFF263B35),
                    ) { ShortcutBadge(app) }
                    Spacer(Modifier.width(18.dp))
                    // The text column takes the leftover width, keeping the open icon at the far
                    // end.
                    Column(Modifier.weight(1f)) {
                        Text(app.name, fontWeight = FontWeight.SemiBold)
                        Text("TV app link • firmware dependent", color = Quiet, style = MaterialTheme.typography.bodySmall)
                    }
                    // The icon is decorative; the app name beside it already labels the card.
                    Icon(RemoteIcons.openInNew, null, tint = Quiet)
                }
            }
        }
        Text(
            "A sent link is not proof that an app opened. Netflix and Prime Video link handling varies. " +
            "The companion’s app list offers confirmed installed package launching.",
            color = Quiet, style = MaterialTheme.typography.bodySmall,
        )

        CompanionApps(model)

        SectionTitle("YOUR ACTIONS", "Quick access, in your order")
        val settings by model.settings.collectAsStateWithLifecycle()
        // The index is the row's position in the saved order, which moveFavoriteUp relies on.
        settings.favorites.forEachIndexed { index, key ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                OutlinedButton(
                    onClick = { model.tap(key) }, enabled = state.isConnected,
                    modifier = Modifier.weight(1f),
                ) { Text(key.label) }
                // The first row has nothing above it, so only later rows can move up.
                IconButton(onClick = { model.moveFavoriteUp(index) }, enabled = index > 0) {
                    Icon(RemoteIcons.moveUp, "Move ${key.label} up")
                }
                // Removing is allowed while disconnected, since it only edits the saved list.
                IconButton(onClick = { model.removeFavorite(key) }) {
                    Icon(RemoteIcons.close, "Remove ${key.label}")
                }
            }
        }
        // Index into RemoteKey.entries of the action picked for adding.
        var choice by rememberSaveable { mutableIntStateOf(0) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Wraps back to the first action after the last; with 5 entries, choice 4 becomes 0,
            // so the index always stays valid for entries[choice].
            TextButton(onClick = { choice = (choice + 1) % RemoteKey.entries.size }) {
                Text(RemoteKey.entries[choice].label)
            }
            // Adding a favourite needs no connection either; only tapping an action does.
            TextButton(
                onClick = { model.addFavorite(RemoteKey.entries[choice]) },
            ) { Text("Add favourite") }
        }
        Text("Tap the action name above to choose another action.", color = Quiet, style = MaterialTheme.typography.bodySmall)

        Presets(model)

        Spacer(Modifier.height(12.dp))
    }
}
