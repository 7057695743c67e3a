/*
 * Draws the phone's remote-control interface in Compose and turns touches into calls on
 * RemoteViewModel. ObleRiaApp collects the view model's settings, active-device and notice flows,
 * applies the dark theme, and picks a page from a saved bottom-bar index. RemoteScreen lays out
 * the fixed keys, the mode chips, the chosen input panel (D-pad, Touchpad, Keyboard or Trackball),
 * the media and volume keys and the collapsible sections. Each input path goes one way into the
 * view model: RemoteButton pairs pressActive with releaseActive, other controls call key, tap,
 * sendText or the pointer methods. Settings changes are written back through updateSettings with a
 * copied PhoneSettings.
 */
package com.obleria.phone

import android.content.ClipData
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import com.obleria.model.AppShortcut
import kotlin.math.roundToInt
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Backspace
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SettingsRemote
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.obleria.core.GestureNavigation
import com.obleria.model.ConnectionState
import com.obleria.model.FavoriteApps
import com.obleria.model.RemoteKey
import java.util.Collections
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Accent colour: the theme's primary and secondary, and the tint of enabled icons and emphasized
 * buttons. Being internal, it can be used by other files in the module.
 */
internal val Mint = Color(0xFFA8F0CE)

/**
 * Base colour shared by the scaffold, the navigation bar and the first stop of the page gradient.
 */
private val Background = Color(0xFF0B1015)

/**
 * Fill for panels, sheets and ordinary buttons, and the theme's surface colour.
 */
private val Panel = Color(0xFF172027)

/**
 * Muted colour for secondary text and disabled tints; also the theme's onSurfaceVariant.
 */
internal val Quiet = Color(0xFF9DADB5)

/**
 * Built once, on first use, on a 24 by 24 viewport. It has only a stroke (fill is null), so the
 * tint that Icon applies replaces the black stroke colour.
 */
private val PowerIcon: ImageVector by lazy {
    ImageVector.Builder("Power", 24.dp, 24.dp, 24f, 24f)
        .path(
            fill = null,
            stroke = SolidColor(Color.Black),
            strokeLineWidth = 1.8f,
            strokeLineCap = StrokeCap.Round
        ) {
            // The vertical stem runs from the top centre down to the middle of the icon.
            moveTo(12f, 2f)
            lineTo(12f, 12f)
            // A new subpath starts the open ring on the upper left.
            moveTo(6.2f, 5.5f)
            // Two cubic curves meet at (12, 21) at the bottom and end at (17.8, 5.5). This leaves
            // a gap at the top where the stem sits.
            curveTo(.6f, 9.8f, 3.3f, 21f, 12f, 21f)
            curveTo(20.7f, 21f, 23.4f, 9.8f, 17.8f, 5.5f)
        }
        .build()
}

/**
 * Root composable. The nine lambdas are not called here; they are passed on to whichever page is
 * showing.
 */
@Composable
fun ObleRiaApp(
    vm: RemoteViewModel,
    requestBluetooth: () -> Unit,
    enableBluetooth: () -> Unit,
    discoverable: () -> Unit,
    speak: () -> Unit,
    record: () -> Unit,
    export: () -> Unit,
    exportTv: () -> Unit,
    exportBluetooth: () -> Unit
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so the
    // flows are not read in the background.
    val settings by vm.settings.collectAsStateWithLifecycle()
    val active by vm.active.collectAsStateWithLifecycle()
    val notice by vm.notice.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    // Position of the selected entry in enumValues<AppTab>(). rememberSaveable keeps it across
    // rotation and process recreation.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    val context = LocalContext.current
    // Keyed on settings.awake, so each change disposes the old effect (which clears the flag)
    // before the new one runs. Turning awake on therefore clears the flag and then sets it again.
    // When the context is not a ComponentActivity, window is null and the calls do nothing.
    DisposableEffect(settings.awake) {
        val window = (context as? ComponentActivity)?.window
        if (settings.awake) window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Leaving composition also clears the flag, so keep-screen-on does not outlive this
        // screen.
        onDispose { window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
    }
    // showSnackbar suspends until the snackbar is dismissed, and only then is null written back.
    // If a new notice arrives first, the change of key cancels this coroutine and the reset is
    // skipped; the new effect shows the newer text. Clearing to null lets the same text be posted
    // again later as a real change of value.
    LaunchedEffect(notice) {
        notice?.let {
            snackbar.showSnackbar(it)
            vm.notice.value = null
        }
    }

    // A dark scheme that uses Mint for both primary and secondary, so selected chips and nav items
    // share the accent.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Mint,
            onPrimary = Color(0xFF10372A),
            secondary = Mint,
            secondaryContainer = Color(0xFF203B33),
            onSecondaryContainer = Mint,
            background = Background,
            surface = Panel,
            surfaceVariant = Color(0xFF25323B),
            onSurfaceVariant = Quiet
        )
    ) {
        // The snackbar host and the navigation bar are both capped at 560dp wide, so wide screens
        // keep them a phone-like width.
        Scaffold(
            containerColor = Background,
            snackbarHost = { SnackbarHost(snackbar, Modifier.fillMaxWidth().widthIn(max = 560.dp)) },
            bottomBar = {
                NavigationBar(containerColor = Background, modifier = Modifier.widthIn(max = 560.dp).fillMaxWidth()) {
                    // The tab index is the entry's position in the enum. The page chosen below
                    // depends only on that index, so reordering AppTab changes what each bar item
                    // opens.
                    enumValues<AppTab>().forEachIndexed { index, item ->
                        NavigationBarItem(
                            selected = tab == index,
                            onClick = { tab = index },
                            icon = {
                                Icon(
                                    when (item) {
                                        // This when is used as a value with no else branch, so it
                                        // must cover every AppTab entry; adding an entry will not
                                        // compile until it has an icon here.
                                        AppTab.Remote -> Icons.Default.SettingsRemote
                                        AppTab.Macros -> Icons.Default.Inventory2
                                        AppTab.Settings -> Icons.Default.Settings
                                        AppTab.Help -> Icons.Default.Info
                                    },
                                    item.name.takeIf { tab == index }
                                )
                            },
                            label = { Text(item.name) }
                        )
                    }
                }
            }
        ) { padding ->
            Box(Modifier
                .padding(padding)
                .fillMaxSize()
                .background(Brush.verticalGradient(listOf(Background, Color(0xFF101820), Color(0xFF16131D))))) {
                // The lambda passed here lets RemotePage switch to Settings (index 2), where the
                // devices are. Any index other than 0, 1 or 2 shows HelpPage.
                if (tab == 0) RemotePage(vm, speak, { tab = 2 }, record, export, exportTv, exportBluetooth)
                else if (tab == 1) MacroPage(vm, requestBluetooth, record, exportBluetooth, exportTv)
                else if (tab == 2) SettingsPage(settings, vm, requestBluetooth, enableBluetooth, discoverable, exportBluetooth, exportTv)
                else HelpPage(active, settings)
            }
        }
    }
}

/**
 * Body of the remote page. Three saveable flags decide whether the shortcuts sheet, the video
 * sheet or the arrange dialog is composed, and tabIndex picks the input panel.
 */
@Composable
fun RemoteScreen(
    model: RemoteViewModel,
    settings: PhoneSettings,
    connected: Boolean,
    onSpeak: () -> Unit,
    onOpenDevices: () -> Unit,
) {
    // 0 is D-pad, 1 Touchpad, 2 Keyboard, 3 Trackball. This order must match both the chip labels
    // and the when that draws the panel.
    var tabIndex by rememberSaveable { mutableIntStateOf(0) }
    var arrangeOpen by rememberSaveable { mutableStateOf(false) }
    var shortcutsOpen by rememberSaveable { mutableStateOf(false) }
    var videoOpen by rememberSaveable { mutableStateOf(false) }
    // Coroutine scope tied to this composition. The More controls buttons call model.key inside
    // it.
    val scope = rememberCoroutineScope()
    
    // The second lambda closes the sheet before calling onOpenDevices, so the sheet is gone when
    // the devices page appears.
    if (shortcutsOpen) ShortcutsSheet(
        model,
        { shortcutsOpen = false },
        {
            shortcutsOpen = false
            onOpenDevices()
        }
    )
    // Same close-then-navigate order as the shortcuts sheet.
    if (videoOpen) VideoSheet(
        model,
        { videoOpen = false },
        {
            videoOpen = false
            onOpenDevices()
        }
    )
    // Save writes the new order into settings and closes the dialog. Dismiss only closes it, which
    // throws away the dialog's draft.
    if (arrangeOpen) ArrangeControlsDialog(
        settings.moreControlsOrder,
        { arrangeOpen = false },
        { order ->
            model.updateSettings { it.copy(moreControlsOrder = order) }
            arrangeOpen = false
        }
    )
    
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
            // Power uses the locally built vector. The other icons come from RemoteIcons.
            RemoteButton(RemoteKey.POWER, PowerIcon, model, connected, settings.haptics, Modifier.size(68.dp, 50.dp))
            RemoteButton(RemoteKey.HOME, RemoteIcons.home, model, connected, settings.haptics, Modifier.size(68.dp, 50.dp))
            RemoteButton(RemoteKey.BACK, RemoteIcons.arrowBack, model, connected, settings.haptics, Modifier.size(68.dp, 50.dp))
            // Voice input is disabled, and its tint dimmed, while no device is connected.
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
            // The chip's list index is written straight into tabIndex.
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
        // BoxWithConstraints supplies maxWidth, so the D-pad is the smaller of the layout height
        // and the width available. For example, "Large" asks for 300dp, but on a 280dp-wide area
        // it gets 280dp. Any unknown layout name falls back to 264, and "One hand" pushes the
        // panel to the end edge.
        BoxWithConstraints(
            Modifier.fillMaxWidth().padding(top = 14.dp, bottom = 16.dp),
            contentAlignment = if (settings.layout == "One hand") Alignment.CenterEnd else Alignment.Center,
        ) {
            // Only indexes 0 to 3 draw a panel; any other value leaves this area empty.
            when (tabIndex) {
                0 -> Dpad(model, connected, settings.haptics, minOf(layoutHeight.dp, maxWidth))
                // The Touchpad reads sensitivity and gestures from settings, not just the haptics
                // flag.
                1 -> Touchpad(model, connected, settings)
                2 -> KeyboardPanel(model, connected)
                // The Trackball gets no connected flag. It checks its own Bluetooth connection
                // instead.
                3 -> TrackballPanel(model, settings, onOpenDevices)
            }
        }
        
        // TV features row
        Row(
            Modifier.fillMaxWidth().padding(bottom = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both feature buttons only set a flag. The sheet itself is composed at the top of
            // this function on the next recomposition.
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
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Only the volume keys pass repeating = true to pressActive; every other
                    // RemoteButton here uses the default false.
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
                    // emphasized gives the play key a Mint fill when enabled and a dark green fill
                    // when disabled.
                    RemoteButton(RemoteKey.PLAY_PAUSE, RemoteIcons.playArrow, model, connected, settings.haptics, Modifier.weight(1f).height(60.dp), emphasized = true)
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
        // Starts collapsed because expanded defaults to false. The open state is kept with
        // rememberSaveable.
        DisclosureSection("More controls") {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Extra keys", Modifier.weight(1f), style = MaterialTheme.typography.labelMedium)
                TextButton(onClick = { arrangeOpen = true }) { Text("Arrange") }
            }
            // The normalized order is split into rows of three. For example, 8 keys give rows of
            // 3, 3 and 2.
            MoreControlsOrder.normalize(settings.moreControlsOrder).chunked(3).forEach { rowKeys ->
                Row(
                    Modifier.fillMaxWidth(), 
                    horizontalArrangement = Arrangement.spacedBy(6.dp), 
                    verticalAlignment = Alignment.Top
                ) {
                    // Each key gets an equal share of the row's width via weight(1f).
                    rowKeys.forEach { key ->
                        OutlinedButton(
                            onClick = { scope.launch { model.key(key) } },
                            modifier = Modifier.weight(1f),
                            // Input switching is unavailable over Bluetooth
                            enabled = connected && !(model.repository.active() == model.bluetooth && key == RemoteKey.INPUT),
                            contentPadding = PaddingValues(horizontal = 6.dp, vertical = 10.dp),
                        ) { Text(key.label) }
                    }
                    // Pads a short last row with weighted spacers so its buttons stay the same
                    // width as full rows. A row of 2 gets 1 spacer.
                    repeat(3 - rowKeys.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
        
        // Contextual help
        Spacer(Modifier.height(8.dp))
        // Fixed help text; nothing in it depends on state.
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

// State helpers for the remote screen and the DisclosureSection composable with its
// expandable header and body.

private fun selectedIndexOf(state: MutableIntState): Int {
    // Reads the int held by the given state object.
    return state.intValue
}

/**
 * isFirstFlag, isSecondFlag and isThirdFlag are the same read. Which flag each one means depends
 * only on the state object passed in, and the same goes for the three setters.
 */
private fun isFirstFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setFirstFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isSecondFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setSecondFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isThirdFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setThirdFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * The flag is cleared before function runs, the same close-then-act order RemoteScreen uses for
 * its sheets.
 */
private fun collapseAndRun(function: () -> Unit, state: MutableState<Boolean>) {
    setSecondFlag(state, false)
    function()
}

/**
 * Same order as collapseAndRun, going through setThirdFlag.
 */
private fun collapseAlternateAndRun(function: () -> Unit, state: MutableState<Boolean>) {
    setThirdFlag(state, false)
    function()
}

/**
 * Pointer motion is cancelled before the selection index changes, so no motion from the previous
 * selection continues after the switch.
 */
private fun cancelMotionAndSelect(model: RemoteViewModel, i: Int, state: MutableIntState) {
    model.cancelPointerMotion()
    setSelectedIndex(state, i)
}

/**
 * Collapsing removes the body from composition, so any state remembered inside content is lost and
 * rebuilt when the section opens again.
 */
@Composable
fun DisclosureSection(
    title: String,
    expanded: Boolean = false,
    content: @Composable ColumnScope.() -> Unit
) {
    // There is no key, so expanded is only the initial value. Later changes to the parameter do
    // not reopen or close a section that is already showing.
    val expandedState = rememberSaveable { mutableStateOf(expanded) }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = Panel
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The header toggles the saved flag. Its stateDescription tells screen readers whether
            // the section is expanded or collapsed.
            TextButton(
                onClick = { setExpanded(expandedState, !isExpanded(expandedState)) },
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).semantics { stateDescription = if (isExpanded
(expandedState)
) "Expanded" else "Collapsed"
                },
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp)
            ) {
                // Draws the title and chevron inside the button's RowScope.
                disclosureButtonContent(title, expandedState)
            }
            // The body is composed only while expanded.
            if (isExpanded(expandedState)) {
                Column(
                    modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 14.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start,
                    content = content
                )
            }
        }
    }
}

/**
 * Internal, so code elsewhere in the module can read a disclosure flag the same way.
 */
internal fun isExpanded(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Lets the user reorder the More controls on a draft list; the draft is only handed back on save.
@Composable
private fun ArrangeControlsDialog(
    initial: List<RemoteKey>,
    onDismiss: () -> Unit,
    onSave: (List<RemoteKey>) -> Unit,
) {
    // remember is keyed on initial, so the draft starts again from the normalized list whenever a
    // different initial list is passed in.
    val draft = remember(initial) { mutableStateOf(MoreControlsOrder.normalize(initial)) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onSave(MoreControlsOrder.normalize(draft.value)) }) {
                Text("Save")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
        title = { Text("Arrange More controls") },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 400.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // The rows below are the draft, not the saved settings. Nothing changes until
                // Save.
                Text(
                    "Choose the order of More controls. Every button stays available.",
                    style = MaterialTheme.typography.bodySmall,
                )
                // Each row captures its index at composition. The swap handlers copy draft.value,
                // swap, then assign the copy, so the state actually changes and the list
                // recomposes.
                draft.value.forEachIndexed { index, key ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Positions are shown counting from 1.
                        Text(
                            "${index + 1}. ${key.label}",
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // Swaps with the previous row; for example, index 2 swaps places with
                        // index 1. Disabling the button at index 0 keeps Collections.swap from
                        // being given -1, which would throw.
                        IconButton(
                            onClick = {
                                val next = draft.value.toMutableList()
                                Collections.swap(next, index, index - 1)
                                draft.value = next
                            },
                            enabled = index > 0,
                        ) { Icon(Icons.Default.ArrowUpward, "Move ${key.label} up") }
                        // Swaps with the next row; disabled on the last row so the swap is never
                        // given an index past the end.
                        IconButton(
                            onClick = {
                                val next = draft.value.toMutableList()
                                Collections.swap(next, index, index + 1)
                                draft.value = next
                            },
                            enabled = index < draft.value.lastIndex,
                        ) { Icon(Icons.Default.ArrowDownward, "Move ${key.label} down") }
                    }
                }
                // Sets the defaults without normalizing. Save normalizes them anyway before
                // handing them back.
                TextButton(onClick = { draft.value = MoreControlsOrder.defaults }) {
                    Text("Restore default order")
                }
            }
        },
    )
}

// Directional pad: four arrow buttons and a centre OK button inside a round,
// gradient-filled box.
@Composable
private fun Dpad(model: RemoteViewModel, enabled: Boolean, haptics: Boolean, size: Dp) {
    // The Box below pads 8dp on each side, 16dp in total, so the buttons are sized from the inner
    // width. For size 264dp: 248dp inside, arrows 69.44dp, OK 84.32dp.
    val pad = 16.dp
    val keyButton = (size - pad) * 0.28f
    val ok = (size - pad) * 0.34f
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(Brush.radialGradient(listOf(Color(0xFF293B42), Panel)))
            .border(1.dp, Color(0xFF35464D), CircleShape)
            .padding(8.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The trailing positional arguments are labelIcon = false and round = true, giving round
        // arrow buttons with icons.
        RemoteButton(RemoteKey.UP, RemoteIcons.keyboardArrowUp, model, enabled, haptics,
            Modifier.align(Alignment.TopCenter).size(keyButton), false, true)
        RemoteButton(RemoteKey.DOWN, RemoteIcons.keyboardArrowDown, model, enabled, haptics,
            Modifier.align(Alignment.BottomCenter).size(keyButton), false, true)
        RemoteButton(RemoteKey.LEFT, RemoteIcons.keyboardArrowLeft, model, enabled, haptics,
            Modifier.align(Alignment.CenterStart).size(keyButton), false, true)
        RemoteButton(RemoteKey.RIGHT, RemoteIcons.keyboardArrowRight, model, enabled, haptics,
            Modifier.align(Alignment.CenterEnd).size(keyButton), false, true)
        // With no icon and labelIcon true, OK shows its key label as bold text. It is also round
        // and emphasized, the only D-pad key with a Mint fill.
        RemoteButton(RemoteKey.OK, null, model, enabled, haptics, Modifier.size(ok),
            true, true, true)
    }
}

/**
 * A key button driven by touch. Pressing calls pressActive, and lifting or cancelling the touch
 * calls releaseActive.
 */
@Composable
private fun RemoteButton(
    key: RemoteKey,
    icon: ImageVector?,
    vm: RemoteViewModel,
    enabled: Boolean,
    haptics: Boolean,
    modifier: Modifier = Modifier,
    labelIcon: Boolean = false,
    round: Boolean = false,
    emphasized: Boolean = false,
    repeating: Boolean = false,
) {
    val feedback = LocalHapticFeedback.current
    // Used only by the accessibility click, which calls vm.key inside a coroutine.
    val scope = rememberCoroutineScope()
    val shape = if (round) CircleShape else RoundedCornerShape(18.dp)
    Box(
        modifier
            .defaultMinSize(minHeight = 58.dp)
            .clip(shape)
            .background(
                when {
                    // emphasized is checked first, so an emphasized round button still gets a
                    // fill. Round buttons that are not emphasized are transparent, so the D-pad
                    // gradient shows through.
                    emphasized -> if (enabled) Mint else Color(0xFF284739)
                    round -> Color.Transparent
                    else -> Panel
                }
            )
            .semantics {
                role = Role.Button
                contentDescription = key.label
                // Marks the node disabled for accessibility services as well as refusing the click
                // below.
                if (!enabled) disabled()
                // Accessibility activation sends one press through vm.key instead of the held
                // pressActive/releaseActive pair used by touch. Returning false while disabled
                // reports the action as not handled.
                onClick {
                    if (enabled) {
                        scope.launch { vm.key(key) }
                        true
                    } else false
                }
            }
            .pointerInput(key, enabled, haptics) {
                detectTapGestures(
                    onPress = {
                        if (enabled) {
                            // Haptic feedback fires at the moment of touch, before the key is
                            // sent.
                            if (haptics) feedback.performHapticFeedback(HapticFeedbackType.LongPress)
                            vm.pressActive(key, repeating)
                            // tryAwaitRelease returns both on release and on cancel, so
                            // releaseActive follows pressActive in either case.
                            tryAwaitRelease()
                            vm.releaseActive()
                        }
                    }
                )
            },
        Alignment.Center
    ) {
        // Disabled buttons use Quiet at 60% alpha whatever their style; enabled emphasized buttons
        // use a dark tint against the Mint fill.
        val tint = if (enabled) {
            if (emphasized) Color(0xFF123D2D) else Color(0xFFE4ECEE)
        } else {
            Quiet.copy(alpha = 0.6f)
        }
        // An icon takes priority over the label. With no icon and labelIcon false, the button is
        // drawn empty.
        if (icon != null) {
            Icon(
                icon, contentDescription = null,
                Modifier.size(if (round) 32.dp else 26.dp),
                tint
            )
        } else if (labelIcon) {
            Text(key.label, color = tint, fontSize = 21.sp, fontWeight = FontWeight.Bold)
        }
    }
}

// The touchpad composable, which draws the panel, reads
// drag and tap gestures and passes them to the view model.

@Composable
private fun Touchpad(vm: RemoteViewModel, connected: Boolean, settings: PhoneSettings) {
  // Holds the Job of each swipe's key send.
  val scope = rememberCoroutineScope()
  val density = LocalDensity.current
  // Converts the sensitivity setting from dp into pixels. For example, 24 at density 2.75 gives
  // 66px of travel per step.
  val threshold = with(density) { settings.sensitivity.dp.toPx() }
  Box(
      Modifier.fillMaxWidth().height(278.dp).clip(RoundedCornerShape(32.dp)).background(Panel).border(1.dp, Color(0xFF35464D), RoundedCornerShape(32.dp)).pointerInput(connected, settings.gestures) {
        // While disconnected, the block returns before installing a detector, so touches do
        // nothing. The connected key restarts it after a reconnect.
        if (!connected) return@pointerInput
        detectTapGestures(onTap = { vm.tap(RemoteKey.OK) }, onDoubleTap = if (settings.gestures) { { vm.tap(RemoteKey.HOME) } } else null, onLongPress = if (settings.gestures) { { vm.tap(RemoteKey.BACK) } } else null)
      }.pointerInput(connected, threshold) {
        if (!connected) return@pointerInput
        // x and y hold the drag distance gathered since the last key was sent or since the drag
        // began.
        var x = 0f
        var y = 0f
        var repeat: Job? = null
        // The drag detector is separate from the tap detector, so swipes and taps are recognised
        // on their own.
        detectDragGestures(
            onDragStart = { x = 0f; y = 0f },
            onDragEnd = { repeat?.cancel() },
            onDragCancel = { repeat?.cancel() },
            onDrag = { change, offset ->
              change.consume(); x += offset.x; y += offset.y
              val key = GestureNavigation.direction(x, y, threshold) ?: return@detectDragGestures
              if (repeat?.isActive != true) {
                // A key is launched only when no earlier send is still active. While direction
                // returns null, the distance keeps building up. Once it returns a key, x and y
                // reset whether or not a send was launched, so a swipe made during a busy send is
                // dropped rather than queued.
                repeat = scope.launch {
                  touchpadNavigate(vm, key)
                }
              }
              x = 0f
              y = 0f
            },
        )
      },
      contentAlignment = Alignment.Center,
  ) {
    // Text only. All input is handled by the Box's pointerInput modifiers above.
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
      Icon(RemoteIcons.touchApp, null, Modifier.size(36.dp), tint = Mint)
      Spacer(Modifier.height(12.dp))
      Text("Swipe to navigate", fontWeight = FontWeight.SemiBold)
      Text("Tap anywhere to select", color = Quiet, fontSize = 13.sp)
      if (settings.gestures) Text("Double tap: Home • Hold: Back", color = Quiet, fontSize = 11.sp)
    }
  }
}

// Keyboard panel: a text field with buttons that send the typed text, copy it, and send keys.
@Composable
private fun KeyboardPanel(model: RemoteViewModel, enabled: Boolean) {
    // The typed text survives rotation.
    val text = rememberSaveable { mutableStateOf("") }
    val clipboard = LocalClipboard.current
    val context = LocalContext.current
    // setClipEntry on the Compose clipboard is a suspend function, so Copy runs it in this scope.
    val copyScope = rememberCoroutineScope()

    Column(
        modifier = Modifier.fillMaxWidth().heightIn(min = 270.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // An edit that would go past the limit is dropped whole, not truncated. Pasting 5000
        // characters into an empty field leaves it empty.
        OutlinedTextField(
            value = text.value,
            onValueChange = { value ->
                // Input longer than the limit is ignored
                if (value.length <= KEYBOARD_TEXT_LIMIT) text.value = value
            },
            modifier = Modifier.fillMaxWidth(),
            minLines = 3,
            label = { Text("Search text") },
        )

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Sends the whole field. The text is not cleared afterwards, so it can be sent again.
            Button(onClick = { model.sendText(text.value) }, enabled = enabled && text.value.isNotEmpty()) { Text("Send") }
            // Copy is not gated on enabled, so it still works when Send and the keys are disabled.
            OutlinedButton(
                onClick = {
                    copyScope.launch {
                        // Copies the field's current text as plain text; the first argument is the
                        // clip's label.
                        clipboard.setClipEntry(ClipEntry(ClipData.newPlainText("Bike Remote text", text.value)))
                        Toast.makeText(context, "Text copied — anything can read it until you replace it", Toast.LENGTH_LONG).show()
                    }
                },
            ) { Text("Copy") }
            // Sends DELETE to the TV; the phone's text field is not changed.
            IconButton(onClick = { model.tap(RemoteKey.DELETE) }, enabled = enabled) {
                Icon(Icons.Default.Backspace, contentDescription = "Delete")
            }
        }

        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // SEARCH and ENTER are sent as single taps, like DELETE.
            TextButton(onClick = { model.tap(RemoteKey.SEARCH) }, enabled = enabled) {
                Icon(Icons.Default.Search, contentDescription = null, modifier = Modifier.size(18.dp))
                Text("Search")
            }
            TextButton(onClick = { model.tap(RemoteKey.ENTER) }, enabled = enabled) { Text("Enter") }
        }

        DisclosureSection("Typing help") {}
    }
}

/**
 * Counted in String.length units, which are UTF-16 code units, not visible characters.
 */
private const val KEYBOARD_TEXT_LIMIT = 4096

/** App shortcuts and user-defined favourite keys. */
@Composable
fun AppsScreen(model: RemoteViewModel, state: ConnectionState) {
    // The app cards depend on the Wi-Fi transport's own state, while the favourite action buttons
    // use the state parameter.
    val wifi by model.wifi.state.collectAsStateWithLifecycle()
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SectionTitle("FAVOURITE APPS", "Launch through the TV’s registered links")
        // Always the fixed default list; these are not the user's favourites.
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
                    Column(Modifier.weight(1f)) {
                        Text(app.name, fontWeight = FontWeight.SemiBold)
                        Text("TV app link • firmware dependent", color = Quiet, style = MaterialTheme.typography.bodySmall)
                    }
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
        // Collected part-way down the column. Changes from addFavorite, removeFavorite and
        // moveFavoriteUp arrive here and redraw the list.
        val settings by model.settings.collectAsStateWithLifecycle()
        // The index captured here is the one handed to moveFavoriteUp; the up button is disabled
        // for the first entry.
        settings.favorites.forEachIndexed { index, key ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                OutlinedButton(
                    onClick = { model.tap(key) }, enabled = state.isConnected,
                    modifier = Modifier.weight(1f),
                ) { Text(key.label) }
                IconButton(onClick = { moveFavoriteUp(model, index) }, enabled = index > 0) {
                    Icon(RemoteIcons.arrowUpward, "Move ${key.label} up")
                }
                IconButton(onClick = { removeFavorite(model, key) }) {
                    Icon(RemoteIcons.close, "Remove ${key.label}")
                }
            }
        }
        // Index into RemoteKey.entries of the action picked for adding.
        val choiceState = rememberSaveable { mutableIntStateOf(0) }
        // A delegate over choiceState, so addFavorite reads the same saved index that the label
        // shows.
        var choice by choiceState
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Steps through every RemoteKey entry and wraps back to 0 after the last one.
            TextButton(onClick = { choice = (choice + 1) % RemoteKey.entries.size }) {
                Text(RemoteKey.entries[choice].label)
            }
            TextButton(
                onClick = { addFavorite(model, choiceState) },
            ) { Text("Add favourite") }
        }
        Text("Tap the action name above to choose another action.", color = Quiet, style = MaterialTheme.typography.bodySmall)

        Presets(model)

        Spacer(Modifier.height(12.dp))
    }
}

/**
 * Reads the selection inside addFavorite's settings update.
 */
private fun MutableIntState.selectedIndex(): Int = intValue

// Appends the selected key to the favourites, dropping duplicates and keeping at most 12.
private fun addFavorite(model: RemoteViewModel, selectedAdd: MutableIntState) {
    // Appending first, then distinct, keeps the first occurrence, so adding a key already in the
    // list changes nothing: [A, B] plus A is still [A, B]. With 12 favourites already, the new key
    // lands in 13th place and take(12) drops it.
    model.updateSettings { settings ->
        settings.copy(favorites = (settings.favorites + RemoteKey.entries[selectedAdd.selectedIndex()])
            .distinct()
            .take(12)
        )
    }
}

private fun removeFavorite(model: RemoteViewModel, key: RemoteKey) {
    // filterNot removes every entry equal to key, not just the first.
    model.updateSettings { settings -> settings.copy(favorites = settings.favorites.filterNot { it == key }) }
}

private fun moveFavoriteUp(model: RemoteViewModel, index: Int) {
    // Swaps the entry with the one above it; for example, index 3 trades places with index 2.
    // Index 0 leaves the order as it is.
    model.updateSettings { settings ->
        val favorites = settings.favorites.toMutableList()
        if (index > 0) Collections.swap(favorites, index, index - 1)
        settings.copy(favorites = favorites)
    }
}

@Composable
fun SectionTitle(title: String, subtitle: String) {
    // Two-line heading: a spaced, bold Mint title and a Quiet subtitle.
    Column(modifier = Modifier.padding(top = 8.dp, bottom = 4.dp)) {
        Text(title, color = Mint, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
        Text(subtitle, color = Quiet, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 6.dp))
    }
}

private fun setSelectedIndex(state: MutableIntState, i: Int) {
    // Writes the index into the given int state; cancelMotionAndSelect calls it after stopping
    // pointer motion.
    state.intValue = i
}

/** The DisclosureSection header: its title and an expand/collapse icon. */
@Composable
private fun RowScope.disclosureButtonContent(title: String, state: MutableState<Boolean>) {
    // The weighted title pushes the chevron to the end of the header.
    Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
    // The chevron shows ExpandLess while open and ExpandMore while closed, read from the same
    // state as the body.
    Icon(if (isExpanded(state)) Icons.Default.ExpandLess else Icons.Default.ExpandMore, null)
}

/** Sends a touchpad swipe's direction key; the send outlives the drag that started it. */
private suspend fun touchpadNavigate(vm: RemoteViewModel, key: RemoteKey) {
    // Runs in the Touchpad's coroutine, whose Job is kept so the next swipe can tell whether this
    // send is still active.
    vm.tap(key)
}

/** An app's badge: its initial on the card's shape. */
@Composable
private fun ShortcutBadge(app: AppShortcut) {
    // A fixed 44dp square, so every badge is the same size whatever the name.
    Box(Modifier.size(44.dp), Alignment.Center) {
        // take(1) gives the first UTF-16 unit; an empty name gives an empty badge.
        Text(app.name.take(1), color = Mint, fontSize = 20.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Drag moves the TV cursor, the wheel strip scrolls, and Click, Long and Back act at the cursor.
 * The cursor is a Bluetooth HID mouse, so without that connection the panel points to Devices.
 */
@Composable
private fun TrackballPanel(vm: RemoteViewModel, settings: PhoneSettings, openDevices: () -> Unit) {
    // Watches the Bluetooth transport directly, so this panel can be usable or not independently
    // of RemoteScreen's connected flag.
    val bluetooth by vm.bluetooth.state.collectAsStateWithLifecycle()
    val connected = bluetooth.isConnected
    val feedback = LocalHapticFeedback.current
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The hint and Open Devices button appear only while Bluetooth is disconnected.
        if (!connected) Row(verticalAlignment = Alignment.CenterVertically) {
            Text("The TV cursor needs the Bluetooth remote.", Modifier.weight(1f), color = Quiet, fontSize = 13.sp)
            TextButton(onClick = openDevices) { Text("Open Devices") }
        }
        Row(Modifier.fillMaxWidth().height(200.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Box(
                Modifier.weight(1f).fillMaxHeight().clip(RoundedCornerShape(32.dp)).background(Panel)
                    .semantics { contentDescription = "Trackball" }
                    .pointerInput(connected) {
                        if (!connected) return@pointerInput
                        // Each drag event's offset is rounded on its own, so movements under half
                        // a pixel per event send 0 and build up to nothing.
                        detectDragGestures { change, offset ->
                            change.consume(); vm.movePointer(offset.x.roundToInt(), offset.y.roundToInt())
                        }
                    },
                Alignment.Center,
            ) { Icon(RemoteIcons.cursor, null, Modifier.size(36.dp), tint = if (connected) Mint else Quiet) }
            // Dragging the wheel strip up scrolls up: one wheel step per 8 px.
            Box(
                Modifier.width(56.dp).fillMaxHeight().clip(RoundedCornerShape(28.dp)).background(Panel)
                    .semantics { contentDescription = "Scroll wheel" }
                    .pointerInput(connected) {
                        if (!connected) return@pointerInput
                        // For example, a finger moving up 16px gives dy -16, -16 / 8 = -2, and -2
                        // negated is +2 steps. Events under 4px round to 0.
                        detectVerticalDragGestures { change, dy -> change.consume(); vm.scrollPointer(-(dy / 8).roundToInt()) }
                    },
                Alignment.Center,
            ) { Text("⇅", color = if (connected) Mint else Quiet) }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Long sends a right click; Back sends the BACK key through tap rather than a pointer
            // action.
            listOf("Click" to { vm.clickPointer() }, "Long" to { vm.clickPointer(right = true) }, "Back" to { vm.tap(RemoteKey.BACK) })
                .forEach { (label, action) ->
                    OutlinedButton(
                        onClick = { if (settings.haptics) feedback.performHapticFeedback(HapticFeedbackType.LongPress); action() },
                        modifier = Modifier.weight(1f),
                        enabled = connected,
                    ) { Text(label) }
                }
        }
    }
}
