/*
 * Shows a small text button that starts local printing for the chosen race and puesto. A click
 * closes the listing-source dialog, then validates through validateBase. Only a non-null result
 * passes the race id and puesto on to imprimirTodoLocal, which gets procesando, mensaje and
 * okMessage to report progress.
 */
package com.example.p1registro

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

@Composable
fun RallyImprimirButton(
    idCarrera: String,
    context: Context,
    bluetoothPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    scope: CoroutineScope,
    showListadoSourceDialog: MutableState<Boolean>,
    mensaje: MutableState<String?>,
    okMessage: MutableState<Boolean>,
    selectedPunto: MutableState<RallyPuntoDto?>,
    procesando: MutableState<Boolean>
) {
    TextButton(
        onClick = {
            showListadoSourceDialog.value = false
            val base = validateBase(idCarrera, mensaje, okMessage, selectedPunto) ?: return@TextButton

            imprimirTodoLocal(
                scope = scope,
                bluetoothPermissionLauncher = bluetoothPermissionLauncher,
                context = context,
                processing = procesando,
                okMessage = okMessage,
                mensaje = mensaje,
                carreraId = base.first,
                puesto = base.second
            )
        }
    ) {
        Text(
            text = "   Imprimir   ",
            fontSize = 11.sp,
            lineHeight = 12.sp,
            maxLines = 1
        )
    }
}
