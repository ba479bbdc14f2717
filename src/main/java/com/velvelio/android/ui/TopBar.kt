package com.velvelio.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.ui.unit.dp
import com.velvelio.android.MainUiState
import com.velvelio.android.MainViewModel
import com.velvelio.android.localization.LocalStrings
import com.velvelio.android.model.ConnectionState

/**
 * Connection state and latency, the three slots with their presence (marked while Fn is held, as
 * Fn+1..3 switch them), the lock lights and the overflow menu.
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
        Text(
            strings.connectionState(ui.connectionState, emptySlot = ui.slots.getOrNull(ui.activeSlot - 1) == null),
            fontWeight = FontWeight.Bold,
            color = if (ui.connectionState == ConnectionState.CONNECTED) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onBackground,
        )
        if (ui.connectionState == ConnectionState.CONNECTED) {
            Text(strings.text("latency", "value" to ui.latencyMs), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onBackground)
        }
        Spacer(Modifier.weight(1f))
        (1..3).forEach { slot ->
            val active = slot == ui.activeSlot
            OutlinedButton(
                onClick = { viewModel.connectSlot(slot) },
                modifier = Modifier.semantics { selected = active },
                border = BorderStroke(if (active || fnPressed) 2.dp else 1.dp, if (fnPressed) MaterialTheme.colorScheme.secondary else if (active) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline),
            ) {
                PresenceDot(ui.slotOnline.getOrNull(slot - 1))
                Text(" $slot", fontWeight = if (active) FontWeight.Bold else FontWeight.Normal)
            }
        }
        LockLight("CAPS", ui.lockState.capsLock)
        LockLight("NUM", ui.lockState.numLock)
        LockLight("SCRL", ui.lockState.scrollLock)
        Box {
            TextButton(onClick = { menuOpen = true }, modifier = Modifier.semantics { contentDescription = strings.text("more") }) { Text("⋮") }
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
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
    if (online == null) return
    Box(Modifier.size(8.dp).background(if (online) Color(0xFF22C55E) else Color(0xFF9CA3AF), CircleShape))
}

@Composable
private fun LockLight(label: String, lit: Boolean) {
    Row(Modifier.semantics(mergeDescendants = true) { selected = lit }, verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(8.dp).background(if (lit) Color(0xFF22C55E) else MaterialTheme.colorScheme.outline.copy(alpha = 0.4f), CircleShape))
        Text(label, Modifier.padding(start = 3.dp), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onBackground)
    }
}
