package com.obleria.core

import com.obleria.model.AppShortcut
import com.obleria.model.FavoriteApps
import com.obleria.model.RemoteKey

sealed interface VoiceAction {
    data class Key(val key: RemoteKey) : VoiceAction
    data class App(val shortcut: AppShortcut) : VoiceAction
}

/** Turns a spoken English phrase into a key ("Volume up", "Go Home") or an app ("Open YouTube"). */
object VoiceCommands {
    fun parse(text: String): VoiceAction? {
        val phrase = text.lowercase().replace(Regex("[^a-z0-9 ]"), " ").replace(Regex(" +"), " ").trim()
        if (phrase.startsWith("open ") || phrase.startsWith("launch ")) {
            val name = phrase.substringAfter(' ').replace(" ", "")
            return FavoriteApps.defaults.firstOrNull { it.name.lowercase().replace(" ", "") == name }?.let(VoiceAction::App)
        }
        val words = phrase.removePrefix("go ").removePrefix("press ")
        return RemoteKey.entries.firstOrNull { it.label.lowercase().replace("/", " ") == words }?.let(VoiceAction::Key)
    }
}

/** The direction key of a swipe: the dominant axis once it is past [threshold], else null. */
object GestureNavigation {
    fun direction(x: Float, y: Float, threshold: Float): RemoteKey? = when {
        maxOf(kotlin.math.abs(x), kotlin.math.abs(y)) < threshold -> null
        kotlin.math.abs(x) >= kotlin.math.abs(y) -> if (x > 0) RemoteKey.RIGHT else RemoteKey.LEFT
        else -> if (y > 0) RemoteKey.DOWN else RemoteKey.UP
    }
}
