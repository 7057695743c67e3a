/*
 * Lists the remote's keys, each pairing a display label with the Android key code that the Wi-Fi
 * remote's press sends in a key-inject message, and holds a fixed list of app shortcuts, each a
 * display name and a URI.
 */
package com.obleria.model

/** The remote's keys, each with its Android key code (as the TV's remote service expects it). */
enum class RemoteKey(val label: String, val keyCode: Int) {
    POWER("Power", 26),
    HOME("Home", 3),
    BACK("Back", 4),
    UP("Up", 19),
    DOWN("Down", 20),
    LEFT("Left", 21),
    RIGHT("Right", 22),
    OK("OK", 23),
    VOLUME_UP("Volume up", 24),
    VOLUME_DOWN("Volume down", 25),
    MUTE("Mute", 164),
    PLAY_PAUSE("Play/Pause", 85),
    NEXT("Next", 87),
    PREVIOUS("Previous", 88),
    REWIND("Rewind", 89),
    FAST_FORWARD("Fast forward", 90),
    INPUT("Input", 178),
    SETTINGS("Settings", 176),
    SEARCH("Search", 84),
    DELETE("Delete", 67),
    ENTER("Enter", 66),
}

data class AppShortcut(val name: String, val uri: String)

object FavoriteApps {
    /**
     * Three default shortcuts in a fixed order; every reader gets the same list instance.
     */
    val defaults = listOf(
        AppShortcut("Netflix", "https://www.netflix.com/title"),
        AppShortcut("YouTube", "https://www.youtube.com"),
        AppShortcut("Prime Video", "https://app.primevideo.com"),
    )
}
