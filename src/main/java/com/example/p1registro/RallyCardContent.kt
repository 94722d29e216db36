/*
 * Lays out the puesto selector inside a padded column and wraps it in an exposed dropdown box. The
 * caller holds all state as MutableState or SnapshotStateList and passes it unchanged to
 * RallyPuestoDropdownContent, so any selection or message written there is seen by the caller.
 */
package com.example.p1registro

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun ColumnScope.RallyCardContent(
    expandedPuesto: MutableState<Boolean>,
    selectedPunto: MutableState<RallyPuntoDto?>,
    loading: MutableState<Boolean>,
    puntos: MutableState<List<RallyPuntoDto>>,
    pendingLlegadas: SnapshotStateList<PendingRallyTime>,
    masterSalidaHoraDigits: MutableState<String>,
    mensaje: MutableState<String?>,
    okMessage: MutableState<Boolean>
) {
    Column(modifier = Modifier.padding(16.dp)) {
        // onExpandedChange ignores the value it receives and flips expandedPuesto itself. The
        // menu's dismiss handler in RallyPuestoDropdownContent is what sets it back to false.
        ExposedDropdownMenuBox(
            expanded = expandedPuesto.value,
            onExpandedChange = {
                expandedPuesto.value = !expandedPuesto.value
            }
        ) {
            RallyPuestoDropdownContent(
                selectedPunto = selectedPunto,
                loading = loading,
                expandedPuesto = expandedPuesto,
                puntos = puntos,
                pendingLlegadas = pendingLlegadas,
                masterSalidaHoraDigits = masterSalidaHoraDigits,
                mensaje = mensaje,
                okMessage = okMessage
            )
        }
    }
}
