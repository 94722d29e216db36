/*
 * Runs the rally timing screen for one race. It loads the race's puestos from the API, lets the
 * user pick one, and records times for it on the device, printing a ticket for each. A SALIDA
 * puesto takes a dorsal and a typed start time that stays filled in between dorsals. Any other
 * puesto stamps llegadas from the device clock and waits for a dorsal per row. Every save goes
 * through guardarTiempo, which validates the input, stores the line and only then prints. State
 * lives in remembered holders shared with the helper composables.
 */
package com.example.p1registro

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** A llegada time taken and waiting for its dorsal. */
class PendingRallyTime(val hora: String) {
    /**
     * dorsal is snapshot state, so typing in a row recomposes that field; as a plain class, rows
     * compare by identity, so removing one never removes a twin with the same hora.
     */
    var dorsal by mutableStateOf("")
}

@Composable
fun RallyScreen(navController: NavHostController, idCarrera: String) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Whether the puesto dropdown is open; the menu items close it when one is picked.
    val expandedPuesto = remember { mutableStateOf(false) }
    // Null until the user picks a puesto; validateBase refuses to save or print without one.
    val selectedPunto = remember { mutableStateOf<RallyPuntoDto?>(null) }
    val loading = remember { mutableStateOf(false) }
    val puntos = remember { mutableStateOf<List<RallyPuntoDto>>(emptyList()) }
    // A snapshot list, so adding or removing a pending llegada recomposes the rows below.
    val pendingLlegadas = remember { mutableStateListOf<PendingRallyTime>() }
    // The typed start time as up to nine raw digits, shared with the menu so that a change of
    // puesto clears it.
    val masterSalidaHoraDigits = remember { mutableStateOf("") }
    val mensaje = remember { mutableStateOf<String?>(null) }
    // okMessage picks the message color: primary when true, error when false.
    val okMessage = remember { mutableStateOf(false) }
    val procesando = remember { mutableStateOf(false) }
    // Flags for the listado dialog and the delete confirmation; pendingAction holds the removal to
    // run if the delete is confirmed.
    val showListadoSourceDialog = remember { mutableStateOf(false) }
    val showConfirm = remember { mutableStateOf(false) }
    val pendingAction = remember { mutableStateOf<(() -> Unit)?>(null) }
    // Plain local state, since only the SALIDA dorsal field reads it.
    var dorsalSalida by remember { mutableStateOf("") }

    // A refusal only warns; times are still stored, and PrinterManager fails each print with its
    // own message.
    val permLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (!granted) {
            okMessage.value = false
            mensaje.value = "Permiso Bluetooth denegado. La app registrará, pero no imprimirá."
        }
    }

    // Asked once when the screen opens, before any print needs the permission.
    LaunchedEffect(Unit) {
        if (!hasBluetoothPermission(context)) permLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT)
    }

    // Keyed on idCarrera, so the puestos load on first composition and again only if the id
    // changes.
    LaunchedEffect(idCarrera) {
        val id = idCarrera.toIntOrNull()
        // A non-numeric id shows an error and loads nothing, which leaves the dropdown empty.
        if (id == null) {
            mensaje.value = "id_carrera inválido."
            return@LaunchedEffect
        }
        loading.value = true
        try {
            // puntos is replaced only on success; on any failure it keeps its previous value and
            // the error text goes to mensaje.
            puntos.value = ApiClient.api.getPuntos(id).puntos
        } catch (e: retrofit2.HttpException) {
            mensaje.value = "Error HTTP ${e.response()?.code() ?: -1} cargando puestos."
        } catch (e: IOException) {
            mensaje.value = "Sin conexión o timeout."
        } catch (e: Exception) {
            mensaje.value = "Error: ${e.message ?: "desconocido"}"
        } finally {
            // finally clears loading on every path, so the dropdown can't stay stuck on its
            // loading text.
            loading.value = false
        }
    }

    // Stores the time on the device under this race and puesto, then prints its ticket.
    fun guardarTiempo(dorsalTexto: String, hora: String, alGuardar: () -> Unit) {
        // When validateBase returns null, it has already set the error message.
        val (id, punto) = validateBase(idCarrera, mensaje, okMessage, selectedPunto) ?: return
        val dorsal = dorsalTexto.trim().toIntOrNull()
        // Example: "0" or an empty dorsal stops here, while "012" is stored as 12.
        if (dorsal == null || dorsal < 1) {
            mensaje.value = "Dorsal inválido."
            return
        }
        // Example: dorsal 12 at 10:30:05.250 is stored as the line "Dorsal 12  10:30:05.250" under
        // this race and puesto.
        guardarTiempoRally(context, id, punto.nombre, "Dorsal $dorsal  $hora")
        // alGuardar runs right after the store and before the print, so the input clears even if
        // the print then fails.
        alGuardar()
        // Disables the save and print buttons until the ticket attempt ends.
        procesando.value = true
        scope.launch {
            val impresion = PrinterManager.print(
                context,
                listOf("Carrera: $id", "Puesto: ${punto.nombre}", "Dorsal: $dorsal", "Hora: $hora")
            )
            // Always the success color, since the time is already stored; textoGuardado adds the
            // printer's message when no ticket came out.
            okMessage.value = true
            mensaje.value = "✅ Guardado: ${textoGuardado(dorsal, hora, impresion)}"
            procesando.value = false
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp)
    ) {
        BotonVolver(navController)
        ClockTopRight(Modifier.align(Alignment.TopEnd).padding(top = 48.dp, end = 4.dp))

        // Aligned to the top below Volver and the clock, and scrollable, because the pending
        // llegada rows can outgrow the screen.
        Column(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = 80.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(text = "Rally - Carrera: $idCarrera", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(16.dp))

            Card(modifier = Modifier.fillMaxWidth()) {
                RallyCardContent(
                    expandedPuesto = expandedPuesto,
                    selectedPunto = selectedPunto,
                    loading = loading,
                    puntos = puntos,
                    pendingLlegadas = pendingLlegadas,
                    masterSalidaHoraDigits = masterSalidaHoraDigits,
                    mensaje = mensaje,
                    okMessage = okMessage
                )
            }
            Spacer(Modifier.height(16.dp))

            // Read once into a local, so the smart cast holds across both branches.
            val punto = selectedPunto.value
            // The tipo comparison ignores case; any other tipo, whatever its text, gets the
            // llegada controls.
            if (punto != null && punto.tipo.equals("SALIDA", ignoreCase = true)) {
                OutlinedTextField(
                    value = dorsalSalida,
                    onValueChange = { dorsalSalida = it.filter(Char::isDigit) },
                    label = { Text("Dorsal") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(12.dp))
                // The start time lives in masterSalidaHoraDigits instead of local state, so that
                // choosing another puesto can clear it.
                HourMaskField(
                    value = masterSalidaHoraDigits.value,
                    onValueChange = { masterSalidaHoraDigits.value = it },
                    label = "Hora de salida",
                    placeholder = "hh:mm:ss.mmm",
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(12.dp))
                // All nine digits are required before the dorsal is checked or anything is stored.
                Button(
                    onClick = {
                        if (masterSalidaHoraDigits.value.length != 9) {
                            okMessage.value = false
                            mensaje.value = "Introduce la hora completa: hh:mm:ss.mmm."
                            return@Button
                        }
                        // The start time stays for the next dorsal; only the dorsal is cleared.
                        guardarTiempo(dorsalSalida, digitsToHourString(masterSalidaHoraDigits.value)) {
                            dorsalSalida = ""
                        }
                    },
                    enabled = !procesando.value,
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Guardar salida") }
            } else if (punto != null) {
                // The stamp uses the same hh:mm:ss.mmm layout that digitsToHourString gives
                // salidas; this button ignores procesando, so arrivals can be taken while a ticket
                // prints.
                Button(
                    onClick = {
                        val ahora = SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date())
                        pendingLlegadas.add(PendingRallyTime(ahora))
                    },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Tomar llegada") }

                // Each pending llegada gets two rows: its stamped time beside its dorsal field,
                // then its save and delete buttons.
                pendingLlegadas.forEach { pendiente ->
                    Spacer(Modifier.height(12.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(pendiente.hora, modifier = Modifier.weight(1f))
                        OutlinedTextField(
                            value = pendiente.dorsal,
                            onValueChange = { pendiente.dorsal = it.filter(Char::isDigit) },
                            label = { Text("Dorsal") },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            modifier = Modifier.weight(1f)
                        )
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The row is removed only once the time is stored; an invalid dorsal
                        // leaves it pending.
                        Button(
                            onClick = {
                                guardarTiempo(pendiente.dorsal, pendiente.hora) {
                                    pendingLlegadas.remove(pendiente)
                                }
                            },
                            enabled = !procesando.value
                        ) { Text("Guardar") }
                        // The removal is only stored in pendingAction; it runs only if the confirm
                        // dialog is accepted.
                        OutlinedButton(
                            onClick = {
                                pendingAction.value = { pendingLlegadas.remove(pendiente) }
                                showConfirm.value = true
                            }
                        ) { Text("Eliminar") }
                    }
                }
            }

            Spacer(Modifier.height(16.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Needs a valid race id and a chosen puesto; otherwise validateBase shows why and
                // nothing is printed.
                OutlinedButton(
                    onClick = {
                        val base = validateBase(idCarrera, mensaje, okMessage, selectedPunto)
                            ?: return@OutlinedButton
                        procesando.value = true
                        scope.launch { rallyPrintPuesto(context, base, okMessage, mensaje, procesando) }
                    },
                    enabled = !procesando.value
                ) { Text("Imprimir puesto") }
                // Only opens the listado dialog; this button prints nothing itself.
                OutlinedButton(
                    onClick = { showListadoSourceDialog.value = true },
                    enabled = !procesando.value
                ) { Text("Listado") }
            }

            // One status line serves loading, saving and printing, and the last writer wins.
            mensaje.value?.let {
                Spacer(Modifier.height(16.dp))
                Text(
                    it,
                    color = if (okMessage.value) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.error
                )
            }
        }
    }

    // Shown while the flag is set; Cancel and a tap outside both just clear it.
    if (showListadoSourceDialog.value) {
        AlertDialog(
            onDismissRequest = { showListadoSourceDialog.value = false },
            confirmButton = {
                RallyImprimirButton(
                    idCarrera = idCarrera,
                    context = context,
                    bluetoothPermissionLauncher = permLauncher,
                    scope = scope,
                    showListadoSourceDialog = showListadoSourceDialog,
                    mensaje = mensaje,
                    okMessage = okMessage,
                    selectedPunto = selectedPunto,
                    procesando = procesando
                )
            },
            dismissButton = {
                TextButton(onClick = { showListadoSourceDialog.value = false }) { Text("Cancelar") }
            },
            title = { Text("Listado") },
            text = { Text("Imprimir los tiempos guardados en este dispositivo para este puesto.") }
        )
    }

    // Cancel both hides the dialog and drops the stored removal, so a later confirmation can't run
    // an old one.
    if (showConfirm.value) {
        AlertDialog(
            onDismissRequest = { showConfirm.value = false },
            confirmButton = { ConfirmDialogButton(showConfirm, pendingAction)() },
            dismissButton = {
                TextButton(
                    onClick = {
                        showConfirm.value = false
                        pendingAction.value = null
                    }
                ) { Text("Cancelar") }
            },
            title = { Text("Eliminar llegada") },
            text = { Text("¿Eliminar esta llegada pendiente?") }
        )
    }
}
