/*
 * Builds parts of the rally screen's puesto dropdown: the label and placeholder text, and the menu
 * entries. Choosing an entry sets the shared selectedPunto and closes the menu. It also clears the
 * message and the start time typed for the previous puesto. A change of puesto is refused while
 * llegadas are still pending.
 */
package com.example.p1registro

import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Empty text while no puesto is chosen.
 */
fun selectedPuestoLabel(selectedPunto: MutableState<RallyPuntoDto?>): String =
    selectedPunto.value?.nombre ?: ""

@Composable
fun RallyPuestoPlaceholder(loading: MutableState<Boolean>) {
    Text(if (loading.value) "Cargando puestos..." else "Seleccionar puesto")
}

@Composable
fun RallyPuestoMenuItems(
    loading: MutableState<Boolean>,
    puntos: MutableState<List<RallyPuntoDto>>,
    pendingLlegadas: SnapshotStateList<PendingRallyTime>,
    selectedPunto: MutableState<RallyPuntoDto?>,
    masterSalidaHoraDigits: MutableState<String>,
    expandedPuesto: MutableState<Boolean>,
    mensaje: MutableState<String?>,
    okMessage: MutableState<Boolean>
) {
    // No entries while the puestos load, so only the placeholder text shows while the request
    // runs.
    if (loading.value) return
    // Picking the puesto already selected always goes through, and it also clears the typed start
    // time.
    puntos.value.forEach { punto ->
        DropdownMenuItem(
            text = { Text(punto.nombre) },
            onClick = {
                expandedPuesto.value = false
                // Pending llegadas were taken at the chosen puesto, so it can't change under them.
                if (pendingLlegadas.isNotEmpty() && punto != selectedPunto.value) {
                    okMessage.value = false
                    mensaje.value = "Guarda o elimina las llegadas pendientes antes de cambiar de puesto."
                    return@DropdownMenuItem
                }
                selectedPunto.value = punto
                masterSalidaHoraDigits.value = ""
                mensaje.value = null
            }
        )
    }
}
