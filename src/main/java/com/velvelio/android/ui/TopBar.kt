/*
 * Draws the top row from MainUiState and forwards its taps to MainViewModel. The only state it
 * keeps itself is whether the overflow menu is open; everything else is read from ui on each
 * recomposition. Slot buttons call connectSlot with their number, and lock lights call toggleLock
 * with a lock key name. Menu items open the devices or settings dialog by their string key.
 * PresenceDot, StatusMessage and LockLight are the small pieces placed inside that row.
 */
package com.velvelio.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velvelio.android.MainUiState
import com.velvelio.android.MainViewModel
import com.velvelio.android.localization.LocalStrings
import com.velvelio.android.model.ConnectionState
import com.velvelio.android.model.MAX_DEVICE_SLOTS
import com.velvelio.android.model.MIN_DEVICE_SLOT

/**
 * Connection state and latency, the status message in the free space, the three slots with their
 * presence (marked while Fn is held, as Fn+1..3 switch them), the lock lights and the overflow menu.
 */
@Composable
internal fun TopBar(ui: MainUiState, viewModel: MainViewModel, fnPressed: Boolean) {
    val strings = LocalStrings.current
    var menuOpen by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // emptySlot is true when the active slot number has no device at its 0-based index, or
        // lies past the list, since getOrNull returns null. For example, activeSlot 2 reads
        // slots[1]. This lets the label differ for an unpaired slot.
        Text(
            strings.connectionState(ui.connectionState, emptySlot = ui.slots.getOrNull(ui.activeSlot - 1) == null),
            fontWeight = FontWeight.Bold,
            color = if (ui.connectionState == ConnectionState.CONNECTED) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onBackground,
        )
        // Latency is shown only while connected; in every other state the row skips it.
        if (ui.connectionState == ConnectionState.CONNECTED) {
            Text(strings.text("latency", "value" to ui.latencyMs), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onBackground)
        }
        // weight(1f) gives the message whatever width the fixed-size items leave, so a long
        // message cannot push the slot buttons, lights or menu off the row.
        StatusMessage(ui.message, Modifier.weight(1f))
        (MIN_DEVICE_SLOT..MAX_DEVICE_SLOTS).forEach { slot ->
            val active = slot == ui.activeSlot
            // The border is 2 dp when the slot is active or Fn is held. The Fn colour takes
            // precedence over the active colour, so while Fn is held all three borders match and
            // only the bold number marks the active slot. The selected semantics reports the
            // active slot to accessibility services.
            OutlinedButton(
                onClick = { viewModel.connectSlot(slot) },
                modifier = Modifier.semantics { selected = active },
                border = BorderStroke(if (active || fnPressed) 2.dp else 1.dp, if (fnPressed) MaterialTheme.colorScheme.secondary else if (active) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline),
            ) {
                // slot - 1 turns the slot number into the list index, so slot 3 reads
                // slotOnline[2]. A null value, or an index past the list's end, draws no dot.
                PresenceDot(ui.slotOnline.getOrNull(slot - 1))
                Text(" $slot", fontWeight = if (active) FontWeight.Bold else FontWeight.Normal)
            }
        }
        // The label is the short text shown on screen; the string passed to toggleLock is the full
        // key name, such as CAPS_LOCK.
        LockLight("CAPS", ui.lockState.capsLock) { viewModel.toggleLock("CAPS_LOCK") }
        LockLight("NUM", ui.lockState.numLock) { viewModel.toggleLock("NUM_LOCK") }
        LockLight("SCRL", ui.lockState.scrollLock) { viewModel.toggleLock("SCROLL_LOCK") }
        // The Box anchors the DropdownMenu to the button, so the menu opens beside it.
        Box {
            // The content description comes from the localized "more" string, because the button
            // shows only a symbol; the tests find the button by this description.
            TextButton(onClick = { menuOpen = true }, modifier = Modifier.semantics { contentDescription = strings.text("more") }) { Text("⋮") }
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                // Each key serves both as the label's string key and as the action selector. The
                // menu closes before the action runs, and a key the when does not match only
                // closes the menu.
                headerOverflowActionKeys.forEach { key ->
                    DropdownMenuItem(text = { Text(strings.text(key)) }, onClick = {
                        menuOpen = false
                        when (key) {
                            "devices" -> viewModel.openDevices()
                            "settings" -> viewModel.openSettings()
                        }
                    })
                }
            }
        }
    }
}

/** Green when the slot's PC answered discovery, grey when it did not, nothing for an empty slot. */
@Composable
private fun PresenceDot(online: Boolean?) {
    // An empty slot returns before drawing anything, so its button shows only the number.
    if (online == null) return
    Box(Modifier.size(8.dp).background(if (online) Color(0xFF22C55E) else Color(0xFF9CA3AF), CircleShape))
}

/** The status message, where it covers no control and takes no touch; nothing while there is none. */
@Composable
internal fun StatusMessage(message: String?, modifier: Modifier) {
    // The Box applies the caller's modifier even when message is null, so the weighted space stays
    // reserved and the row does not shift when a message appears.
    Box(modifier) {
        message?.let {
            // The message passes through runtimeMessage before it is shown. Limiting it to two
            // lines with an ellipsis stops a long message from making the row taller.
            Text(
                LocalStrings.current.runtimeMessage(it),
                Modifier.background(MaterialTheme.colorScheme.inverseSurface, MaterialTheme.shapes.small).padding(horizontal = 10.dp, vertical = 4.dp),
                color = MaterialTheme.colorScheme.inverseOnSurface,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** Tapped, a light sends its lock key to the PC. */
@Composable
private fun LockLight(label: String, lit: Boolean, onClick: () -> Unit) {
    // mergeDescendants makes the dot and label one accessibility node, whose selected state tells
    // whether the lock is lit.
    Row(Modifier.clickable(onClick = onClick).semantics(mergeDescendants = true) { selected = lit }, verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(8.dp).background(if (lit) Color(0xFF22C55E) else MaterialTheme.colorScheme.outline.copy(alpha = 0.4f), CircleShape))
        Text(label, Modifier.padding(start = 3.dp), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onBackground)
    }
}
