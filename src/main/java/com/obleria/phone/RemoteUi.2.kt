package com.obleria.phone

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obleria.model.RemoteKey
import kotlinx.coroutines.launch

private val Mint = Color(0xFFA8F0CE)
private val Panel = Color(0xFF172027)
private val Quiet = Color(0xFF9DADB5)

@Composable
fun RemoteScreen(
    model: RemoteViewModel,
    settings: PhoneSettings,
    connected: Boolean,
    onSpeak: () -> Unit,
    onOpenDevices: () -> Unit,
) {
    // These flags use rememberSaveable, so the selected tab and any open sheet or dialog are
    // restored after configuration changes or process recreation.
    var tabIndex by rememberSaveable { mutableIntStateOf(0) }
    var arrangeOpen by rememberSaveable { mutableStateOf(false) }
    var shortcutsOpen by rememberSaveable { mutableStateOf(false) }
    var videoOpen by rememberSaveable { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    
    // Each sheet clears its own flag before opening the device screen. Because the flag is saved,
    // leaving it set would show the sheet again on return.
    if (shortcutsOpen) ShortcutsSheet(
        model,
        { shortcutsOpen = false },
        {
            shortcutsOpen = false
            onOpenDevices()
        }
    )
    if (videoOpen) VideoSheet(
        model,
        { videoOpen = false },
        {
            videoOpen = false
            onOpenDevices()
        }
    )
    // The dialog edits a copy of the current order. Only the confirm callback writes it to
    // settings, and it closes the dialog afterward.
    if (arrangeOpen) ArrangeControlsDialog(
        settings.moreControlsOrder,
        { arrangeOpen = false },
        { order ->
            model.updateSettings { it.copy(moreControlsOrder = order) }
            arrangeOpen = false
        }
    )
    
    // The whole screen scrolls vertically, so tall layouts such as "Large" plus open disclosure
    // sections still fit on short displays.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Top row: Power, Home, Back and voice command
        Row(
            Modifier.fillMaxWidth().padding(top = 4.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top,
        ) {
            RemoteButton(RemoteKey.POWER, getPowerIcon(), model, connected, settings.haptics, Modifier.size(68.dp, 50.dp))
            RemoteButton(RemoteKey.HOME, RemoteIcons.home, model, connected, settings.haptics, Modifier.size(68.dp, 50.dp))
            RemoteButton(RemoteKey.BACK, RemoteIcons.arrowBack, model, connected, settings.haptics, Modifier.size(68.dp, 50.dp))
            // The voice button is disabled while disconnected. Its icon tint switches between Mint
            // and Quiet to match that state.
            FilledTonalIconButton(
                onClick = onSpeak,
                modifier = Modifier.size(58.dp, 58.dp),
                enabled = connected,
            ) { Icon(RemoteIcons.mic, "Speak an English command on this phone", tint = if (connected) Mint else Quiet) }
        }
        
        // Mode selector chips
        Row(
            Modifier.fillMaxWidth().padding(top = 8.dp).horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The index of each label is stored as tabIndex and selects the panel below, so this
            // order is part of the saved state.
            listOf("D-pad", "Touchpad", "Keyboard", "Trackball").forEachIndexed { index, label ->
                FilterChip(
                    selected = tabIndex == index,
                    onClick = { tabIndex = index },
                    label = { Text(label, style = MaterialTheme.typography.labelMedium) },
                )
            }
        }
        
        // Main panel area
        val layoutHeight = when (settings.layout) {
            "Compact" -> 236
            "One hand" -> 248
            "Large" -> 300
            else -> 264
        }
        // Any layout name other than the three listed falls back to 264dp. "One hand" also pushes
        // the panel toward the end edge.
        BoxWithConstraints(
            Modifier.fillMaxWidth().padding(top = 14.dp, bottom = 16.dp),
            contentAlignment = if (settings.layout == "One hand") Alignment.CenterEnd else Alignment.Center,
        ) {
            // Branch indices must match the positions in the chip label list above. Reordering one
            // without the other shows the wrong panel for a chip.
            when (tabIndex) {
                // The D-pad side is the smaller of the layout height and the available width. For
                // example, "Large" asks for 300dp, but a 280dp-wide box yields a 280dp pad.
                0 -> Dpad(model, connected, settings.haptics, minOf(layoutHeight.dp, maxWidth))
                1 -> Touchpad(model, connected, settings)
                2 -> KeyboardPanel(model, connected)
                3 -> TrackballPanel(model, settings, onOpenDevices)
            }
        }
        
        // TV features row
        Row(
            Modifier.fillMaxWidth().padding(bottom = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both feature buttons take weight 1f, so they split the row width evenly. Each has a
            // 52dp minimum height, so they can grow with larger text.
            FilledTonalButton(
                onClick = { shortcutsOpen = true },
                modifier = Modifier.weight(1f).heightIn(min = 52.dp),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 10.dp),
                shape = RoundedCornerShape(18.dp),
            ) { Text("Shortcuts") }
            FilledTonalButton(
                onClick = { videoOpen = true },
                modifier = Modifier.weight(1f).heightIn(min = 52.dp),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 10.dp),
                shape = RoundedCornerShape(18.dp),
            ) { Text("Video") }
        }
        
        // Primary controls layout
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Volume column (left side, stacked vertically)
            Surface(
                shape = RoundedCornerShape(28.dp), 
                color = Panel, 
                modifier = Modifier.width(76.dp)
            ) {
                // VOL sits between the two volume buttons, and each button fills the 76dp panel
                // width.
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    RemoteButton(RemoteKey.VOLUME_UP, RemoteIcons.volumeUp, model, connected, settings.haptics, Modifier.fillMaxWidth().height(62.dp), repeating = true)
                    Text("VOL", color = Quiet, fontSize = 9.sp, letterSpacing = 1.sp, style = MaterialTheme.typography.labelSmall)
                    RemoteButton(RemoteKey.VOLUME_DOWN, RemoteIcons.volumeDown, model, connected, settings.haptics, Modifier.fillMaxWidth().height(62.dp), repeating = true)
                }
            }
            
            // Media controls column (right side)
            Column(
                Modifier.weight(1f), 
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Primary media controls row
                Row(
                    Modifier.fillMaxWidth(), 
                    horizontalArrangement = Arrangement.spacedBy(8.dp), 
                    verticalAlignment = Alignment.Top
                ) {
                    RemoteButton(RemoteKey.PREVIOUS, RemoteIcons.skipPrevious, model, connected, settings.haptics, Modifier.weight(1f).height(60.dp))
                    RemoteButton(RemoteKey.PLAY_PAUSE, RemoteIcons.playArrow, model, connected, settings.haptics, Modifier.weight(1f).height(60.dp), highlighted = true)
                    RemoteButton(RemoteKey.NEXT, RemoteIcons.skipNext, model, connected, settings.haptics, Modifier.weight(1f).height(60.dp))
                }
                // Secondary media controls row
                Row(
                    Modifier.fillMaxWidth(), 
                    horizontalArrangement = Arrangement.spacedBy(8.dp), 
                    verticalAlignment = Alignment.Top
                ) {
                    RemoteButton(RemoteKey.REWIND, RemoteIcons.fastRewind, model, connected, settings.haptics, Modifier.weight(1f).height(58.dp))
                    RemoteButton(RemoteKey.MUTE, RemoteIcons.volumeOff, model, connected, settings.haptics, Modifier.weight(1f).height(58.dp))
                    RemoteButton(RemoteKey.FAST_FORWARD, RemoteIcons.fastForward, model, connected, settings.haptics, Modifier.weight(1f).height(58.dp))
                }
            }
        }
        
        // Extra system keys, three per row
        Spacer(Modifier.height(12.dp))
        // Extra keys follow the user's saved arrangement. The Arrange button opens the dialog that
        // edits that arrangement.
        DisclosureSection("More controls") {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Extra keys", Modifier.weight(1f), style = MaterialTheme.typography.labelMedium)
                TextButton(onClick = { arrangeOpen = true }) { Text("Arrange") }
            }
            // The stored order is normalized before it is split into rows of three. The last row
            // holds whatever is left over, from one to three keys.
            MoreControlsOrder.normalize(settings.moreControlsOrder).chunked(3).forEach { rowKeys ->
                Row(
                    Modifier.fillMaxWidth(), 
                    horizontalArrangement = Arrangement.spacedBy(6.dp), 
                    verticalAlignment = Alignment.Top
                ) {
                    rowKeys.forEach { key ->
                        OutlinedButton(
                            onClick = { scope.launch { model.key(key) } },
                            modifier = Modifier.weight(1f),
                            // Input switching is unavailable over Bluetooth
                            enabled = connected && !(model.repository.active() == model.bluetooth && key == RemoteKey.INPUT),
                            contentPadding = PaddingValues(horizontal = 6.dp, vertical = 10.dp),
                        ) { Text(key.label) }
                    }
                    // Pads the last row with empty weighted spacers so its buttons keep the same
                    // one-third width as the full rows. For example, seven keys give rows of 3, 3
                    // and 1, and the last row gets two spacers.
                    repeat(3 - rowKeys.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
        
        // Contextual help
        Spacer(Modifier.height(8.dp))
        DisclosureSection("Remote help") {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Text("D-pad mode: Use the hold checkbox for Up, Down, Left, and Right when the focused item needs timed movement before it accelerates.")
                Text("Touchpad mode: Tap to select, use two fingers to scroll or zoom, and change gesture options in Settings.")
                Text("Keyboard mode: Type on this phone and send text, Backspace, Tab, Delete, Enter, Search, Escape, or arrows to the active TV.")
                Text("Trackball mode: Drag the cursor, use Click for OK/tap, Long for long press, and Back for returning to the previous screen.")
                Text("Bluetooth HID mode exposes a standard remote and keyboard profile when Android offers it, with focused Android TV keycode support, separate pointer and wheel reports, and optional mouse-to-remote/trackball fallback from Settings.")
            }
        }
        Spacer(Modifier.height(12.dp))
    }
}
