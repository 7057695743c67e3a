package com.obleria.phone

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.obleria.model.RemoteKey

private val Panel = Color(0xFF172027)

// Directional pad: four arrow buttons and a centre OK button inside a round,
// gradient-filled box.
@Composable
private fun Dpad(model: RemoteViewModel, enabled: Boolean, active: Boolean, size: Dp) {
    // Matches padding(8.dp) applied on both sides, so size - pad is the inner width the buttons
    // share.
    val pad = 16.dp
    // Two arrows plus OK take 0.28 + 0.28 + 0.34 = 0.90 of that width, leaving a gap so they never
    // overlap. For size 200.dp: arrows 51.52dp, OK 62.56dp.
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
        RemoteButton(RemoteKey.UP, RemoteIcons.keyboardArrowUp, model, enabled, active,
            Modifier.align(Alignment.TopCenter).size(keyButton), false, true)
        RemoteButton(RemoteKey.DOWN, RemoteIcons.keyboardArrowDown, model, enabled, active,
            Modifier.align(Alignment.BottomCenter).size(keyButton), false, true)
        RemoteButton(RemoteKey.LEFT, RemoteIcons.keyboardArrowLeft, model, enabled, active,
            Modifier.align(Alignment.CenterStart).size(keyButton), false, true)
        RemoteButton(RemoteKey.RIGHT, RemoteIcons.keyboardArrowRight, model, enabled, active,
            Modifier.align(Alignment.CenterEnd).size(keyButton), false, true)
        // No align modifier, so OK falls back to the Box's Center alignment.
        RemoteButton(RemoteKey.OK, null, model, enabled, active, Modifier.size(ok),
            true, true, true)
    }
}
