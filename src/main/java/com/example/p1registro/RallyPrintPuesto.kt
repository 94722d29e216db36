/*
 * Prints the chosen puesto's name through PrinterManager. It then copies the result's ok flag and
 * message into UI state and clears procesando once the call returns.
 */
package com.example.p1registro

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun rallyPrintPuesto(
    context: Context,
    base: Pair<Int, RallyPuntoDto>,
    okMessage: MutableState<Boolean>,
    mensaje: MutableState<String?>,
    procesando: MutableState<Boolean>
) {

    val result = PrinterManager.printRallyPuesto(
        context = context,
        puestoNombre = base.second.nombre
    )

    okMessage.value = result.ok
    mensaje.value = result.message
    procesando.value = false
}
