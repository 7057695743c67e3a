package com.obleria.phone

import com.obleria.model.TvShortcut
import com.obleria.model.VideoPreset
import org.json.JSONObject

data class ShortcutAvailability(val shortcut: TvShortcut, val available: Boolean)

/**
 * The Shortcuts and Video sheets' view of the companion's /v1/info: its overlay permission, the
 * preset it reports active (by name) and its shortcuts by command, each with an "available" flag.
 */
data class VideoUiState(
    val loading: Boolean = false,
    val message: String? = null,
    val connected: Boolean = false,
    val overlayPermission: Boolean = false,
    val activePreset: VideoPreset = VideoPreset.OFF,
    val shortcuts: List<ShortcutAvailability> = emptyList(),
) {
    companion object {
        /** Unknown shortcut commands are skipped; an unknown or missing preset reads as OFF. */
        fun fromInfo(info: JSONObject): VideoUiState {
            val listed = info.optJSONArray("shortcuts")
            val shortcuts = (0 until (listed?.length() ?: 0)).mapNotNull { i ->
                val entry = listed?.optJSONObject(i) ?: return@mapNotNull null
                TvShortcut.entries.firstOrNull { it.command == entry.optString("command") }
                    ?.let { ShortcutAvailability(it, entry.optBoolean("available", false)) }
            }
            return VideoUiState(
                connected = true,
                overlayPermission = info.optBoolean("overlayPermission", false),
                activePreset = VideoPreset.entries.firstOrNull { it.name == info.optString("activePreset") } ?: VideoPreset.OFF,
                shortcuts = shortcuts,
            )
        }
    }
}
