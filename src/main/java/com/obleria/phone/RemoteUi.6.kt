package com.obleria.phone

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obleria.model.RemoteKey
import kotlinx.coroutines.launch

internal val Mint = Color(0xFFA8F0CE)
private val Panel = Color(0xFF172027)
internal val Quiet = Color(0xFF9DADB5)

@Composable
private fun RemoteButton(
    key: RemoteKey,
    icon: androidx.compose.ui.graphics.vector.ImageVector?,
    vm: RemoteViewModel,
    enabled: Boolean,
    haptics: Boolean,
    modifier: Modifier = Modifier,
    labelIcon: Boolean = false,
    round: Boolean = false,
    emphasized: Boolean = false,
) {
    val feedback = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    val shape = if (round) CircleShape else RoundedCornerShape(18.dp)
    Box(
        modifier
            .defaultMinSize(minHeight = 58.dp)
            .clip(shape)
            .background(
                when {
                    // Emphasis is checked before round, so an emphasized round button still gets a
                    // filled background.
                    emphasized -> if (enabled) Mint else Color(0xFF284739)
                    round -> Color.Transparent
                    else -> Panel
                }
            )
            .semantics {
                role = Role.Button
                contentDescription = key.label
                if (!enabled) disabled()
                // Accessibility activation sends one press through vm.press instead of the held
                // pressActive/releaseActive pair used by touch. Returning false while disabled
                // reports the action as not handled.
                onClick {
                    if (enabled) {
                        scope.launch { vm.press(key) }
                        true
                    } else false
                }
            }
            .pointerInput(key, enabled, haptics) {
                detectTapGestures(
                    onPress = {
                        if (enabled) {
                            if (haptics) feedback.performHapticFeedback(HapticFeedbackType.LongPress)
                            vm.pressActive(key)
                            // tryAwaitRelease returns on lift and on cancellation alike, so
                            // releaseActive runs in both cases and the key never stays held.
                            tryAwaitRelease()
                            vm.releaseActive()
                        }
                    }
                )
            },
        Alignment.Center
    ) {
        val tint = if (enabled) {
            if (emphasized) Color(0xFF123D2D) else Color(0xFFE4ECEE)
        } else {
            Quiet.copy(alpha = 0.6f)
        }
        if (icon != null) {
            // The Box semantics already announce key.label, so the icon stays silent to avoid a
            // duplicate announcement.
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
