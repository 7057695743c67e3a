package com.obleria.phone

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp

// State helpers for the remote screen and the DisclosureSection composable with its
// expandable header and body.

private val Panel = Color(0xFF172027)

private fun selectedIndexOf(state: MutableIntState): Int {
    return state.intValue
}

private fun isFirstFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setFirstFlag(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun isSecondFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setSecondFlag(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun isThirdFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setThirdFlag(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

/**
 * The flag is cleared before the callback runs, so a callback that sets it again leaves it set.
 */
private fun collapseAndRun(function: () -> Unit, state: MutableState<Boolean>) {
    setSecondFlag(state, false)
    function()
}

private fun collapseAlternateAndRun(function: () -> Unit, state: MutableState<Boolean>) {
    setThirdFlag(state, false)
    function()
}

/**
 * Pointer motion is cancelled before the selection changes.
 */
private fun cancelMotionAndSelect(model: RemoteViewModel, i: Int, state: MutableIntState) {
    model.cancelPointerMotion()
    setSelectedIndex(state, i)
}

@Composable
fun DisclosureSection(
    title: String,
    expanded: Boolean = false,
    content: @Composable ColumnScope.() -> Unit
) {
    // The flag survives recomposition and configuration change, and `expanded` only seeds it on
    // first composition. Later changes to that argument are ignored because the remember call has
    // no keys.
    val expandedState = rememberSaveable { mutableStateOf(expanded) }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = Panel
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The whole header row toggles the flag. Its minimum height of 48dp keeps the touch
            // target usable, and the state description lets screen readers announce the current
            // state.
            TextButton(
                onClick = { setExpanded(expandedState, !isExpanded(expandedState)) },
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).semantics { stateDescription = if (isExpanded
(expandedState)
) "Expanded" else "Collapsed"
                },
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp)
            ) {
                disclosureButtonContent(title, expandedState)
            }
            // The body is composed only while expanded. Collapsing drops it from composition, so
            // state it holds through plain remember is lost and starts fresh when reopened.
            if (isExpanded(expandedState)) {
                Column(
                    modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 14.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start,
                    content = content
                )
            }
        }
    }
}

internal fun isExpanded(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setExpanded(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}
