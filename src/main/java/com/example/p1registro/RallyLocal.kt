/*
 * Keeps rally times on the device and holds the checks and the print helper that the rally screen
 * shares. Each race and puesto pair maps to one SharedPreferences string of newline-separated time
 * lines. guardarTiempoRally appends to that string and tiemposRally splits it back into lines.
 * validateBase checks the race id and the chosen puesto before any save or print.
 * imprimirTodoLocal prints all the stored lines for one pair as a single ticket.
 */
package com.example.p1registro

import android.Manifest
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Rally times are kept on the device, one line each, under the race and the puesto's name.
private fun tiemposRallyPrefs(context: Context) =
    context.getSharedPreferences("rally_tiempos", Context.MODE_PRIVATE)

fun guardarTiempoRally(context: Context, carreraId: Int, puesto: String, linea: String) {
    val prefs = tiemposRallyPrefs(context)
    // Example: race 7 and puesto "TC1" give the key "7/TC1".
    val key = "$carreraId/$puesto"
    val previas = prefs.getString(key, null)
    // Lines are appended, never replaced; apply() updates the in-memory copy at once, so the next
    // read sees this line before it reaches disk.
    prefs.edit().putString(key, if (previas == null) linea else "$previas\n$linea").apply()
}

fun tiemposRally(context: Context, carreraId: Int, puesto: String): List<String> =
    tiemposRallyPrefs(context).getString("$carreraId/$puesto", null)?.lines() ?: emptyList()

/** The race id and the chosen puesto, or null with a message when either is missing. */
fun validateBase(
    idCarrera: String,
    mensaje: MutableState<String?>,
    okMessage: MutableState<Boolean>,
    selectedPunto: MutableState<RallyPuntoDto?>
): Pair<Int, RallyPuntoDto>? {
    val id = idCarrera.toIntOrNull()
    val punto = selectedPunto.value
    // Cleared first, so any message set below shows in the error color.
    okMessage.value = false
    if (id == null) {
        mensaje.value = "id_carrera inválido."
        return null
    }
    if (punto == null) {
        mensaje.value = "Selecciona un puesto."
        return null
    }
    return Pair(id, punto)
}

/** Prints every time stored on the device for this race and puesto as one listado. */
fun imprimirTodoLocal(
    scope: CoroutineScope,
    bluetoothPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    context: Context,
    processing: MutableState<Boolean>,
    okMessage: MutableState<Boolean>,
    mensaje: MutableState<String?>,
    carreraId: Int,
    puesto: RallyPuntoDto
) {
    // Without permission it only starts the system request and returns, so the user must tap again
    // once permission is granted.
    if (!hasBluetoothPermission(context)) {
        bluetoothPermissionLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT)
        return
    }
    val tiempos = tiemposRally(context, carreraId, puesto.nombre)
    if (tiempos.isEmpty()) {
        okMessage.value = false
        mensaje.value = "No hay tiempos guardados en este puesto."
        return
    }
    // Set before the launch so buttons bound to processing disable at once; the coroutine clears
    // it when the print ends, whatever the result.
    processing.value = true
    scope.launch {
        // Example: race 7, puesto TC1 with two stored lines gives a five-line ticket: LISTADO,
        // Carrera: 7, Puesto: TC1, then both lines.
        val result = PrinterManager.print(
            context,
            listOf("LISTADO", "Carrera: $carreraId", "Puesto: ${puesto.nombre}") + tiempos
        )
        okMessage.value = result.ok
        mensaje.value = result.message
        processing.value = false
    }
}
