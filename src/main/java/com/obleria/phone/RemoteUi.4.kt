package com.obleria.phone

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obleria.model.RemoteKey
import java.util.Collections

// Lets the user reorder the More controls on a draft list; the draft is only handed back on save.
@Composable
private fun ArrangeControlsDialog(
    initial: List<RemoteKey>,
    onDismiss: () -> Unit,
    onSave: (List<RemoteKey>) -> Unit,
) {
    // Keyed on initial, so a new initial list discards any unsaved reordering and starts again
    // from its normalized form.
    val draft = remember(initial) { mutableStateOf(MoreControlsOrder.normalize(initial)) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onSave(MoreControlsOrder.normalize(draft.value)) }) {
                Text("Save")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
        title = { Text("Arrange More controls") },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 400.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    "Choose the order of More controls. Every button stays available.",
                    style = MaterialTheme.typography.bodySmall,
                )
                draft.value.forEachIndexed { index, key ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Numbering is one-based for display: index 0 shows as "1. " followed by
                        // the label.
                        Text(
                            "${index + 1}. ${key.label}",
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // Swaps into a fresh list rather than mutating in place, because assigning
                        // a new value to draft is what makes Compose redraw the rows. Disabled on
                        // the first row, so index - 1 never goes below zero.
                        IconButton(
                            onClick = {
                                val next = draft.value.toMutableList()
                                Collections.swap(next, index, index - 1)
                                draft.value = next
                            },
                            enabled = index > 0,
                        ) { Icon(Icons.Default.ArrowUpward, "Move ${key.label} up") }
                        // Disabled on the last row, so index + 1 stays in range. With a single
                        // item, both arrows are disabled.
                        IconButton(
                            onClick = {
                                val next = draft.value.toMutableList()
                                Collections.swap(next, index, index + 1)
                                draft.value = next
                            },
                            enabled = index < draft.value.lastIndex,
                        ) { Icon(Icons.Default.ArrowDownward, "Move ${key.label} down") }
                    }
                }
                // Only replaces the draft. Nothing reaches onSave until Save is pressed, and Save
                // normalizes the list again.
                TextButton(onClick = { draft.value = MoreControlsOrder.defaults }) {
                    Text("Restore default order")
                }
            }
        },
    )
}
