/*
 * Renders two Compose bottom sheets for the phone remote: one opens TV shortcuts and one picks and
 * applies video colour presets. Both sheets read state flows from RemoteViewModel, ask for a
 * refresh once on entry, and send every action back to the view model as a call. FeatureSheet
 * provides the shared scrolling sheet frame. CompanionSetupButton is shown whenever there is no
 * companion session. VideoSample draws a fixed landscape whose colours pass through the selected
 * preset, so a choice can be previewed before anything is sent to the TV.
 */
package com.obleria.phone

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.RemoveRedEye
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.obleria.model.TvShortcut
import com.obleria.model.VideoPreset

/**
 * Collects videoState for the companion session and active for the remote link, and refreshes once
 * when the sheet enters composition. A row is enabled in two cases: ALL is enabled whenever active
 * reports isConnected, and any shortcut is enabled when the companion is connected and its saved
 * entry is available. With only the remote link up, ALL stays enabled and shows the mint note,
 * while every other row is disabled. A shortcut with no saved entry shows no "Not available" line
 * but is still disabled unless it is ALL.
 */
@Composable
fun ShortcutsSheet(vm: RemoteViewModel, dismiss: () -> Unit, openDevices: () -> Unit){val state by vm.videoState.collectAsStateWithLifecycle(); val status by vm.active.collectAsStateWithLifecycle(); LaunchedEffect(Unit){vm.refreshVideoState()}
 // "All settings" also works over the paired Bluetooth remote; other shortcuts need the companion session
 FeatureSheet("TV shortcuts", dismiss){Text("Go straight to the settings you use.", color = Quiet, style = MaterialTheme.typography.bodyMedium); TvShortcut.entries.forEach { shortcut -> val saved = state.shortcuts.firstOrNull{it.shortcut == shortcut}; val enabled = (shortcut == TvShortcut.ALL && status.isConnected) || (state.connected && saved?.available == true); Surface(onClick={vm.openTvShortcut(shortcut)}, modifier = Modifier.fillMaxWidth(), enabled=enabled, shape=RoundedCornerShape(18.dp), color=Color(0xFF1B2931)) { Row(Modifier.padding(14.dp), verticalAlignment=Alignment.CenterVertically, horizontalArrangement=Arrangement.spacedBy(12.dp)) {Box(Modifier.size(38.dp).clip(CircleShape).background(Mint.copy(alpha=.12f)), Alignment.Center){Icon(Icons.Filled.OpenInBrowser, null, tint=Mint)}; Column(Modifier.weight(1f)){Text(shortcut.label, fontWeight=FontWeight.SemiBold); Text(shortcut.description, color = Quiet, style=MaterialTheme.typography.bodySmall); if (shortcut==TvShortcut.ALL&&status.isConnected&&!state.connected) Text("Using the paired Bluetooth remote for global navigation", color = Mint, style=MaterialTheme.typography.labelSmall); if(saved!=null&&!saved.available) Text("Not available on this TV", color = Quiet, style=MaterialTheme.typography.labelSmall)}; Icon(Icons.Filled.ChevronRight, "Open on TV")}} }
 // The setup button appears only without a companion session. The message line appears only when
 // the state carries one.
 if(!state.connected) CompanionSetupButton(openDevices); if(state.loading) LinearProgressIndicator(Modifier.fillMaxWidth()); state.message?.let{Text(it, color = Quiet, style=MaterialTheme.typography.bodySmall)}
 // Refresh is blocked only while a load is in flight, so it still works with no session.
 Text("Direct shortcuts use the companion’s secure Wi-Fi session. Opening TV settings ends that session; your Bluetooth remote keeps working.", color = Quiet, style = MaterialTheme.typography.bodySmall); TextButton(vm::refreshVideoState, enabled=!state.loading){Text("Refresh") } } }

/**
 * The selection is saved by enum name, which keeps it across configuration changes. A name that
 * matches no entry falls back to ROSE. The selection is only local: nothing reaches the view model
 * until a button is pressed, and state.activePreset reports what is actually applied.
 */
@Composable
fun VideoSheet(vm: RemoteViewModel, dismiss: () -> Unit, openDevices: () -> Unit){val state by vm.videoState.collectAsStateWithLifecycle(); var selectedName by rememberSaveable { mutableStateOf(VideoPreset.ROSE.name) }; val selected=VideoPreset.entries.firstOrNull{it.name==selectedName}?:VideoPreset.ROSE; LaunchedEffect(Unit){vm.refreshVideoState()}
 // Presets are laid out three per row, and a short last row is padded with weighted spacers so
 // every chip keeps a third of the width. For example, seven presets would give rows of 3, 3 and
 // 1, with two spacers in the last row.
 FeatureSheet("Video enhancements", dismiss){Text("Make it warmer. Cooler. Yours.", color = Quiet, style = MaterialTheme.typography.bodyMedium); VideoSample(selected); VideoPreset.entries.chunked(3).forEach{ chunk -> Row(Modifier.fillMaxWidth(), horizontalArrangement=Arrangement.spacedBy(8.dp)) {chunk.forEach{preset -> FilterChip(selected=selected==preset, onClick={selectedName=preset.name}, label={Text(preset.label,maxLines=1)}, modifier=Modifier.weight(1f), leadingIcon={Icon(preset.icon,null)})}; repeat(3-chunk.size){Spacer(Modifier.weight(1f))}} }
 // There are three branches: presets marked previewOnly, OFF, and presets that can reach the TV
 // either as an Android colour mode or as a drawn tint.
 if(selected.previewOnly){
  Text("${selected.label} changes contrast and colour in the sample only. It does not enable HDR or change other apps’ video.", color = Quiet, style = MaterialTheme.typography.bodySmall)
  // This still goes through applyVideoPreset and needs a connected, idle session, even though the
  // text says the effect stays on the phone.
  Button({ vm.applyVideoPreset(selected) }, modifier = Modifier.fillMaxWidth(), enabled = state.connected && !state.loading) {
   Icon(Icons.Filled.PhoneAndroid, null)
   Spacer(Modifier.width(8.dp))
   Text("Preview on the phone")
  }
  // This button is always disabled and its click does nothing, so it serves only as a label.
  OutlinedButton({}, modifier = Modifier.fillMaxWidth(), enabled = false) {
   Icon(Icons.Filled.Public, null)
   Spacer(Modifier.width(8.dp))
   Text("Unsupported by Android TV")
  }
 } else if(selected==VideoPreset.OFF){
  // OFF calls stopVideoTint instead of applyVideoPreset.
  Button(vm::stopVideoTint, modifier = Modifier.fillMaxWidth(), enabled = state.connected && !state.loading) {
   Text("Use TV default")
  }
 } else {
  // Unlike the other branches, applying here also requires overlayPermission.
  val applyEnabled = state.connected && state.overlayPermission && !state.loading
  Button({ vm.applyVideoPreset(selected) }, modifier = Modifier.fillMaxWidth(), enabled = applyEnabled) {
   // The icon and the wording depend on whether the preset carries an androidColorMode. Without
   // one, the preset is described as a tint.
   Icon(if (selected.androidColorMode != null) Icons.Filled.Tv else Icons.Filled.Public, null)
   Spacer(Modifier.width(8.dp))
   Text(
    if (selected.androidColorMode != null) {
     "Apply Android colour mode to TV"
    } else {
     "Apply ${selected.label} tint to TV"
    }
   )
  }
  // This hint shows only when connected but missing the permission. Without a connection, the
  // setup button below is shown instead.
  if (state.connected && !state.overlayPermission) {
   Text("On the TV, open Companion → Video and enable Display over other apps. Return to the companion, start a new secure session, then refresh here.", color = Quiet, style=MaterialTheme.typography.bodySmall)
  }
 }
 // The banner follows state.activePreset, not the local selection. Because previewOnly is checked
 // first, a preview-only preset reads as unsupported even if it also has a colour mode.
 if(state.activePreset != VideoPreset.OFF){Surface(shape=RoundedCornerShape(16.dp), color=Color(0xFF243D34)){Row(Modifier.padding(12.dp), verticalAlignment=Alignment.CenterVertically, horizontalArrangement=Arrangement.spacedBy(12.dp)){ Icon(if(state.activePreset.previewOnly) Icons.Filled.PhoneAndroid else Icons.Filled.Tv, null,tint=Mint); Column(Modifier.weight(1f)){Text("Active · ${state.activePreset.label}", fontWeight=FontWeight.SemiBold); Text(when{state.activePreset.previewOnly -> "Unsupported by Android TV wireless debugging"; state.activePreset.androidColorMode != null -> "Applied to the TV through Android settings"; else -> "Tint drawn on the TV"}, color = Quiet, style=MaterialTheme.typography.bodySmall)}; Icon(Icons.Filled.RemoveRedEye,null,tint=Mint)}}}
 // This is the same setup entry as in the shortcuts sheet.
 if(!state.connected) CompanionSetupButton(openDevices)
 // Refresh and TV settings stay usable without a session; only an operation already in flight blocks them.
 Row(Modifier.fillMaxWidth(),horizontalArrangement=Arrangement.spacedBy(8.dp)){OutlinedButton(vm::refreshVideoState,enabled=!state.loading,modifier=Modifier.weight(1f)){Text("Refresh")}; TextButton(vm::openTvSettings,enabled=!state.loading,modifier=Modifier.weight(1f)){Text("TV settings")} }
 // The progress bar and message sit below the actions, so status updates from refresh, apply or TV
 // settings all show in one place.
 if(state.loading) LinearProgressIndicator(Modifier.fillMaxWidth()); state.message?.let{Text(it, color = Quiet, style=MaterialTheme.typography.bodySmall)}
 // The collapsible notes explain which presets can affect the TV and why HDR formats cannot be
 // switched on from here.
 DisclosureSection("How video tints work"){Text("Android 15+ can change the TV's colour mode through companion wireless debugging. Newer Google TV builds draw a tint on top of other apps after the TV grants Display over other apps. Restarting the companion ends its secure session, so you may need one more Bluetooth confirmation.", style = MaterialTheme.typography.bodySmall); Text("Maximum contrast, reference colour, projector and similar app presets require material changes on the phone, which Android TV cannot apply for other apps.", style = MaterialTheme.typography.bodySmall); Text("Dolby Vision, HDR10, HLG and Dolby Atmos are displayed when content and every component support them. They cannot be switched on globally from this remote.", style = MaterialTheme.typography.bodySmall)} } }

/**
 * Opens fully expanded and lays out the title row, the close button and the caller's content in
 * one vertical scroll, with 10dp between items. The close button's description includes the title.
 * Both the close button and a dismiss request call the same dismiss lambda.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable private fun FeatureSheet(title:String,dismiss:()->Unit,content:@Composable ColumnScope.()->Unit){ModalBottomSheet(onDismissRequest=dismiss, sheetState=rememberModalBottomSheetState(skipPartiallyExpanded=true), containerColor=Color(0xFF111B23)){Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(start=20.dp,end=20.dp,bottom=28.dp),verticalArrangement=Arrangement.spacedBy(10.dp)){Row(Modifier.fillMaxWidth(),verticalAlignment=Alignment.CenterVertically){Text(title,Modifier.weight(1f),style=MaterialTheme.typography.titleLarge,fontWeight=FontWeight.SemiBold);IconButton(dismiss){Icon(Icons.Filled.Close,"Close $title")}};content()}}}
/**
 * Full-width outlined button that forwards the click to the caller, which in both sheets is
 * openDevices.
 */
@Composable private fun CompanionSetupButton(onClick:()->Unit)=OutlinedButton(onClick=onClick,modifier=Modifier.fillMaxWidth()){Icon(Icons.Filled.Settings,null);Spacer(Modifier.width(8.dp));Text("Wireless debugging setup")}
/**
 * Draws a 154dp-high rounded landscape scene, labelled for accessibility with the preset name,
 * plus a caption. The shapes are positioned as fractions of the canvas size, so the scene scales
 * with the width.
 */
@Composable private fun VideoSample(preset:VideoPreset){Column(verticalArrangement=Arrangement.spacedBy(6.dp)){Canvas(Modifier.fillMaxWidth().height(154.dp).clip(RoundedCornerShape(20.dp)).semantics{contentDescription="Landscape colour sample: ${preset.label}"}){
 // Runs an RGB colour through the preset and makes it opaque
 fun treated(rgb:Int)=Color(preset.previewRgb(rgb).or(0xFF000000.toInt()))
 // The colour literals are 24-bit RGB with a zero alpha byte, so the OR with 0xFF000000 in treated
 // is what keeps every shape visible. The sky is a three-stop vertical gradient. The sun is
 // centred at 73% of the width and 29% of the height, with a radius of 14% of the height.
 drawRect(Brush.verticalGradient(listOf(treated(0x315F91),treated(0xE7B58B),treated(0xF2D4A4)))); drawCircle(treated(0xFFE4A0),size.height*.14f,Offset(size.width*.73f,size.height*.29f))
 // Far ridge: the outline runs across the width at heights between 24% and 72%, then closes along
 // the bottom corners so the fill reaches the lower edge.
 drawPath(Path().apply{moveTo(0f,size.height*.63f);lineTo(size.width*.19f,size.height*.24f);lineTo(size.width*.44f,size.height*.68f);lineTo(size.width*.66f,size.height*.43f);lineTo(size.width,size.height*.72f);lineTo(size.width,size.height);lineTo(0f,size.height);close()},treated(0x597C86))
 // The nearer, darker ridge is drawn after the far one, so it covers it where they overlap.
 drawPath(Path().apply{moveTo(0f,size.height*.88f);lineTo(size.width*.3f,size.height*.52f);lineTo(size.width*.57f,size.height*.89f);lineTo(size.width*.87f,size.height*.58f);lineTo(size.width,size.height*.8f);lineTo(size.width,size.height);lineTo(0f,size.height);close()},treated(0x23474D))
 // The water band covers the bottom 13% of the height, from 87% down.
 drawRect(treated(0x3A737C),Offset(0f,size.height*.87f),Size(size.width,size.height*.13f))
 // Six swatches, each 5% of the width, start at 4%, so the last one spans 29% to 34%. Each one
 // sits between 91% and 95.5% of the height.
 val swatch=size.width*.05f; listOf(0xD24846,0xE7BD59,0x83AB72,0x4C92C0,0xA178AD,0xE5E8E3).forEachIndexed{i,rgb->drawRect(treated(rgb),Offset(size.width*.04f+i*swatch,size.height*.91f),Size(swatch,size.height*.045f))}}
 // The caption repeats the preset label below the canvas.
 Text("Sample preview · ${preset.label}",color=Quiet,style=MaterialTheme.typography.labelSmall)}}
