package com.obleria.phone

import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SettingsRemote
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

private val Mint = Color(0xFFA8F0CE)

private val Background = Color(0xFF0B1015)

private val Panel = Color(0xFF172027)

private val Quiet = Color(0xFF9DADB5)

/**
 * The icon is built once, on first use. It draws a stroke down from (12,2) to (12,12) and an arc
 * from (6.2,5.5) around the bottom to (17.8,5.5), leaving the top open.
 */
private val PowerIcon: ImageVector by lazy {
    ImageVector.Builder("Power", 24.dp, 24.dp, 24f, 24f)
        .path(
            fill = null,
            stroke = SolidColor(Color.Black),
            strokeLineWidth = 1.8f,
            strokeLineCap = StrokeCap.Round
        ) {
            moveTo(12f, 2f)
            lineTo(12f, 12f)
            moveTo(6.2f, 5.5f)
            curveTo(.6f, 9.8f, 3.3f, 21f, 12f, 21f)
            curveTo(20.7f, 21f, 23.4f, 9.8f, 17.8f, 5.5f)
        }
        .build()
}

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
    val settings by vm.settings.collectAsStateWithLifecycle()
    val active by vm.active.collectAsStateWithLifecycle()
    val notice by vm.notice.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    // The saveable state keeps the chosen tab across configuration changes. It is an index, not an
    // AppTab.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    val context = LocalContext.current
    DisposableEffect(settings.awake) {
        // If the context is not a ComponentActivity, window is null and both flag calls do
        // nothing.
        val window = (context as? ComponentActivity)?.window
        if (settings.awake) window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Clearing on dispose stops the screen staying on after this leaves composition. A change
        // of awake also disposes the old effect before the new one runs.
        onDispose { window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
    }
    // showSnackbar suspends until the snackbar is dismissed, and only then is notice cleared. A
    // new notice during that time restarts this effect, which cancels the current snackbar and
    // skips its clearing. Clearing to null also restarts it, but the let block skips null.
    LaunchedEffect(notice) {
        notice?.let {
            snackbar.showSnackbar(it)
            vm.notice.value = null
        }
    }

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
        Scaffold(
            containerColor = Background,
            snackbarHost = { SnackbarHost(snackbar, Modifier.fillMaxWidth().widthIn(max = 560.dp)) },
            bottomBar = {
                NavigationBar(containerColor = Background, modifier = Modifier.widthIn(max = 560.dp).fillMaxWidth()) {
                    // The index here must line up with the page chain below. So AppTab's order
                    // must stay Remote, Macros, Settings, Help, and reordering the enum swaps
                    // pages under their labels.
                    enumValues<AppTab>().forEachIndexed { index, item ->
                        NavigationBarItem(
                            selected = tab == index,
                            onClick = { tab = index },
                            icon = {
                                Icon(
                                    when (item) {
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
                // The lambda passed here lets RemotePage switch to Macros (index 1). Any index
                // other than 0, 1 or 2 shows HelpPage.
                if (tab == 0) RemotePage(vm, speak, { tab = 1 }, record, export, exportTv, exportBluetooth)
                else if (tab == 1) MacroPage(vm, requestBluetooth, record, exportBluetooth, exportTv)
                else if (tab == 2) SettingsPage(settings, vm, requestBluetooth, enableBluetooth, discoverable, exportBluetooth, exportTv)
                else HelpPage(active, settings)
            }
        }
    }
}
