/*
 * Builds the anchor field and the menu of the puesto dropdown, for use inside an
 * ExposedDropdownMenuBox. The read-only field shows the label derived from selectedPunto and is
 * disabled while loading. The menu's visibility follows expandedPuesto, and the item list and all
 * shared state go to RallyPuestoMenuItems.
 */
package com.example.p1registro

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier

@Composable
fun ExposedDropdownMenuBoxScope.RallyPuestoDropdownContent(
    selectedPunto: MutableState<RallyPuntoDto?>,
    loading: MutableState<Boolean>,
    expandedPuesto: MutableState<Boolean>,
    puntos: MutableState<List<RallyPuntoDto>>,
    pendingLlegadas: SnapshotStateList<PendingRallyTime>,
    masterSalidaHoraDigits: MutableState<String>,
    mensaje: MutableState<String?>,
    okMessage: MutableState<Boolean>
) {
    val selectedPuestoLabel = selectedPuestoLabel(selectedPunto)

    // onValueChange does nothing because the field is read-only. Its text changes only when
    // selectedPunto changes and recomposition recomputes the label.
    OutlinedTextField(
        value = selectedPuestoLabel,
        onValueChange = {},
        modifier = Modifier
            .menuAnchor()
            .fillMaxWidth(),
        readOnly = true,
        enabled = !loading.value,
        label = { Text("Puesto") },
        placeholder = { RallyPuestoPlaceholder(loading) }
    )

    DropdownMenu(
        expanded = expandedPuesto.value,
        onDismissRequest = { expandedPuesto.value = false }
    ) {
        RallyPuestoMenuItems(
            loading = loading,
            puntos = puntos,
            pendingLlegadas = pendingLlegadas,
            selectedPunto = selectedPunto,
            masterSalidaHoraDigits = masterSalidaHoraDigits,
            expandedPuesto = expandedPuesto,
            mensaje = mensaje,
            okMessage = okMessage
        )
    }
}
