package com.obleria.phone

import android.content.ClipData
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Backspace
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.obleria.model.RemoteKey
import kotlinx.coroutines.launch

// Keyboard panel: a text field with buttons that send the typed text, copy it, and send keys.
@Composable
private fun KeyboardPanel(model: RemoteViewModel, z: Boolean) {
    val text = rememberSaveable { mutableStateOf("") }
    val clipboard = LocalClipboard.current
    val context = LocalContext.current
    // setClipEntry suspends, so Copy needs a scope. This one is tied to the panel, so a pending
    // copy is cancelled if the panel leaves composition.
    val copyScope = rememberCoroutineScope()

    Column(
        modifier = Modifier.fillMaxWidth().heightIn(min = 270.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        OutlinedTextField(
            value = text.value,
            onValueChange = { value ->
                // Input longer than the limit is ignored
                if (value.length <= KEYBOARD_TEXT_LIMIT) text.value = value
            },
            modifier = Modifier.fillMaxWidth(),
            minLines = 3,
            label = { Text("Search text") },
        )

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The field is not cleared after sending, so the same text can be sent again.
            Button(onClick = { model.sendText(text.value) }, enabled = z && text.value.isNotEmpty()) { Text("Send") }
            // Copy is not gated on z, so it still works when Send and the keys are disabled.
            OutlinedButton(
                onClick = {
                    copyScope.launch {
                        clipboard.setClipEntry(ClipEntry(ClipData.newPlainText("Bike Remote text", text.value)))
                        Toast.makeText(context, "Text copied — anything can read it until you replace it", Toast.LENGTH_LONG).show()
                    }
                },
            ) { Text("Copy") }
            // Sends a delete key to the remote; the local field is left unchanged.
            IconButton(onClick = { model.tap(RemoteKey.DELETE) }, enabled = z) {
                Icon(Icons.Default.Backspace, contentDescription = "Delete")
            }
        }

        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            TextButton(onClick = { model.tap(RemoteKey.SEARCH) }, enabled = z) {
                Icon(Icons.Default.Search, contentDescription = null, modifier = Modifier.size(18.dp))
                Text("Search")
            }
            TextButton(onClick = { model.tap(RemoteKey.ENTER) }, enabled = z) { Text("Enter") }
        }

        DisclosureSection("Typing help") {}
    }
}

/**
 * An edit that would pass this limit is dropped whole, not cut short. At 4090 characters, pasting
 * 10 more gives 4100, so the field keeps its 4090.
 */
private const val KEYBOARD_TEXT_LIMIT = 4096
