package com.obleria.model

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Brightness5
import androidx.compose.material.icons.filled.Contrast
import androidx.compose.material.icons.filled.FilterVintage
import androidx.compose.material.icons.filled.Nightlight
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material.icons.filled.WaterDrop
import androidx.compose.ui.graphics.vector.ImageVector

/** TV screens the companion can open; [command] is what it is sent as. */
enum class TvShortcut(val label: String, val description: String, val command: String) {
    ALL("All settings", "The TV's main settings menu", "SETTINGS"),
    PICTURE("Picture & display", "Picture mode, brightness and HDR", "PICTURE_SETTINGS"),
    SOUND("Sound", "Audio output, Bluetooth audio and sound mode", "SOUND_SETTINGS"),
    ACCESSORIES("Remotes & accessories", "Pair or remove Bluetooth remotes", "BLUETOOTH_SETTINGS"),
}

/**
 * A look for the TV picture: a tint the companion draws over other apps, an Android colour mode
 * it sets, or (previewOnly) a look only the phone's sample can show. Gains are per channel.
 */
enum class VideoPreset(
    val label: String,
    val icon: ImageVector,
    val previewOnly: Boolean,
    val androidColorMode: Int?,
    private val gains: FloatArray,
    private val contrast: Float = 1f,
) {
    OFF("Off", Icons.Filled.Tv, false, null, floatArrayOf(1f, 1f, 1f)),
    WARM("Warm", Icons.Filled.Brightness5, false, null, floatArrayOf(1f, .9f, .75f)),
    ROSE("Rose", Icons.Filled.FilterVintage, false, null, floatArrayOf(1f, .82f, .88f)),
    AMBER("Amber", Icons.Filled.Nightlight, false, null, floatArrayOf(1f, .78f, .5f)),
    COOL("Cool", Icons.Filled.WaterDrop, false, null, floatArrayOf(.82f, .92f, 1f)),
    VIVID("Vivid", Icons.Filled.Palette, false, 2, floatArrayOf(1f, 1f, 1f), 1.2f),
    CONTRAST("Max contrast", Icons.Filled.Contrast, true, null, floatArrayOf(1f, 1f, 1f), 1.5f);

    val command: String get() = "VIDEO_$name"

    /** The 0xRRGGBB colour as this preset shows it. */
    fun previewRgb(rgb: Int): Int = (0..2).fold(0) { out, i ->
        val shift = 16 - 8 * i
        val channel = ((rgb shr shift and 0xFF) - 128) * contrast + 128
        out or ((channel * gains[i]).toInt().coerceIn(0, 255) shl shift)
    }
}
