package com.obleria.phone

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obleria.model.RemoteKey

private val Mint = Color(0xFFA8F0CE)
private val Quiet = Color(0xFF9DADB5)

private fun MutableIntState.selectedIndex(): Int = intValue

// Appends the selected key to the favourites, dropping duplicates and keeping at most 12.
private fun addFavorite(model: RemoteViewModel, selectedAdd: MutableIntState) {
    // distinct keeps the first occurrence, so re-adding a key leaves it where it was, and with 12
    // already stored take drops the new key. An index outside RemoteKey.entries throws.
    model.updateSettings { settings ->
        settings.copy(favorites = (settings.favorites + RemoteKey.entries[selectedAdd.selectedIndex()])
            .distinct()
            .take(12)
        )
    }
}

private fun removeFavorite(model: RemoteViewModel, key: RemoteKey) {
    // An absent key leaves the list unchanged.
    model.updateSettings { settings -> settings.copy(favorites = settings.favorites.filterNot { it == key }) }
}

private fun moveFavoriteUp(model: RemoteViewModel, index: Int) {
    model.updateSettings { settings ->
        val favorites = settings.favorites.toMutableList()
        // Index 0 stays put; an index at or past the list size makes swap throw.
        if (index > 0) java.util.Collections.swap(favorites, index, index - 1)
        settings.copy(favorites = favorites)
    }
}

@Composable
fun SectionTitle(title: String, subtitle: String) {
    androidx.compose.foundation.layout.Column(modifier = Modifier.padding(top = 8.dp, bottom = 4.dp)) {
        Text(title, color = Mint, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
        Text(subtitle, color = Quiet, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 6.dp))
    }
}
