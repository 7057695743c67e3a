package com.obleria.phone

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obleria.core.GestureNavigation
import com.obleria.model.RemoteKey
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Colour constants and the touchpad composable, which draws the panel, reads
// drag and tap gestures and passes them to the view model.
internal val Mint = Color(0xFFA8F0CE)
private val Panel = Color(0xFF172027)
internal val Quiet = Color(0xFF9DADB5)

@Composable
private fun Touchpad(vm: RemoteViewModel, connected: Boolean, settings: PhoneSettings) {
  val scope = rememberCoroutineScope()
  val density = LocalDensity.current
  // Sensitivity is in dp and converted to pixels, so a swipe needs the same physical distance on
  // any screen; the drag block restarts when it changes.
  val threshold = with(density) { settings.sensitivity.dp.toPx() }
  Box(
      Modifier.fillMaxWidth().height(278.dp).clip(RoundedCornerShape(32.dp)).background(Panel).border(1.dp, Color(0xFF35464D), RoundedCornerShape(32.dp)).pointerInput(connected, settings.gestures) {
        // When disconnected no detector is installed, so touches do nothing until the connected
        // key restarts this block.
        if (!connected) return@pointerInput
        // With gestures off both handlers are null, so a single tap is sent without waiting to
        // rule out a double tap.
        detectTapGestures(onTap = { vm.tap(RemoteKey.OK) }, onDoubleTap = if (settings.gestures) { { vm.tap(RemoteKey.HOME) } } else null, onLongPress = if (settings.gestures) { { vm.tap(RemoteKey.BACK) } } else null)
      }.pointerInput(connected, threshold) {
        if (!connected) return@pointerInput
        // Offsets build up until they pass the threshold, and reset at drag start and after each
        // direction.
        var x = 0f
        var y = 0f
        var repeat = null as Job?
        detectDragGestures(
            onDragStart = { x = 0f; y = 0f },
            onDragEnd = { repeat?.cancel() },
            onDragCancel = { repeat?.cancel() },
            onDrag = { change, offset ->
              change.consume(); x += offset.x; y += offset.y
              val key = GestureNavigation.direction(x, y, threshold) ?: return@detectDragGestures
              if (repeat?.isActive != true) {
                // A job starts only when none is running, so swipes during one are dropped; ending
                // or cancelling the drag cancels it.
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
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
      Icon(RemoteIcons.touchApp, null, Modifier.size(36.dp), tint = Mint)
      Spacer(Modifier.height(12.dp))
      Text("Swipe to navigate", fontWeight = FontWeight.SemiBold)
      Text("Tap anywhere to select", color = Quiet, fontSize = 13.sp)
      if (settings.gestures) Text("Double tap: Home • Hold: Back", color = Quiet, fontSize = 11.sp)
    }
  }
}
