/*
 * Shows a Compose screen that records a start or finish time for a dorsal in one fase of a race,
 * at the given puesto. On entry it asks for the Bluetooth connect permission on Android 12+ and
 * loads the race's fases. Picking a fase loads that fase's resultados and the race's inscritos
 * into remembered caches. The Registrar button checks its inputs against the cached inscritos,
 * then stores the save as a pending closure behind a confirmation dialog. Accepting runs
 * guardarResultado in the screen's coroutine scope; on success it clears the inputs and reloads
 * the data. cargarFases and cargarDatos report only through setter lambdas, so the screen owns all
 * of its state.
 */
package com.example.p1registro

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch
import java.io.IOException

/**
 * idCarrera stays a String and is parsed with toIntOrNull at each use. puesto is compared to
 * LLEGADA and SALIDA ignoring case; any other value leaves both flags false, and the time field
 * then shows the arrival label.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Pag3(
    navController: NavHostController,
    idCarrera: String,
    puesto: String
) {
    // The context is captured here so the save coroutine can pass it to guardarResultado.
    val context = LocalContext.current

    // --- Estado UI ---
    var expandedFase by remember { mutableStateOf(false) }
    // The name is only shown in the field. The code is what the data load and the save send. Both
    // are set together from the same FaseDto when a menu item is picked.
    var faseSeleccionadaNombre by remember { mutableStateOf("") }
    var faseSeleccionadaCodigo by remember { mutableStateOf("") }
    var dorsal by remember { mutableStateOf("") }
    // Holds what HourMaskField reports. The save needs its length to be exactly 9, the digit count
    // of hh:mm:ss.mmm, before digitsToHourString formats it.
    var hora by remember { mutableStateOf("") }

    // Mensajes
    var mensaje by remember { mutableStateOf<String?>(null) }
    // Only picks the colour of mensaje: primary when true, error otherwise. Every edit and every
    // new attempt sets it back to false.
    var guardadoOk by remember { mutableStateOf(false) }

    // Loading
    var procesando by remember { mutableStateOf(false) }

    // Fuente única (API): fases + resultados + inscritos
    var fasesCache by remember { mutableStateOf<List<FaseDto>>(emptyList()) }
    // Filled only by cargarDatos and emptied before each load.
    var resultadosCache by remember { mutableStateOf<List<ResultadoDto>>(emptyList()) }
    // This cache is the only source for the registration and authorization check at click time.
    // While it is empty during a load, a click reports that the dorsal does not exist.
    var inscritosCache by remember { mutableStateOf<List<InscritoDto>>(emptyList()) }

    // These flags only change placeholder texts. They never disable the selector or the button.
    var cargandoFases by remember { mutableStateOf(false) }
    var cargandoDatos by remember { mutableStateOf(false) }

    // --- Diálogo confirmación ---
    var showConfirm by remember { mutableStateOf(false) }
    var confirmText by remember { mutableStateOf("") }
    // Built when Registrar is clicked, capturing the validated id, dorsalInt and horaGuardar. Both
    // dialog buttons clear it. A dismiss outside the dialog leaves it in place until the next
    // click replaces it.
    var pendingAction by remember { mutableStateOf<(() -> Unit)?>(null) }

    // lo usaremos para todas las corrutinas
    val coroutineScope = rememberCoroutineScope()

    // Both flags are passed to guardarResultado. esSalida also picks the label of the time field.
    val esLlegada = puesto.equals("LLEGADA", ignoreCase = true)
    val esSalida = puesto.equals("SALIDA", ignoreCase = true)

    // --- Permiso Bluetooth (Android 12+) ---
    fun hasBluetoothPermission(): Boolean {
        // BLUETOOTH_CONNECT is a runtime permission only from API 31 (S). Older devices are
        // treated as already granted.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) ==
                    PackageManager.PERMISSION_GRANTED
        } else true
    }

    // The callback only reacts to a refusal. Registering still works without the permission, and
    // granting it sets no message.
    val permLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (!granted) mensaje = "Permiso Bluetooth denegado. La app registrará, pero no imprimirá."
    }

    // Asked on entry and again before each confirmation, so a permission refused once is requested
    // anew on the next attempt.
    fun pedirPermisoBluetoothSiHaceFalta() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !hasBluetoothPermission()) {
            permLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT)
        }
    }

    // Pedir permisos al entrar a la pantalla
    LaunchedEffect(Unit) { pedirPermisoBluetoothSiHaceFalta() }

    // Al entrar: cargar fases (para poder elegir y consultar bien después)
    LaunchedEffect(idCarrera) {
        // A non-numeric id such as "abc" gives null, so no request is made and only the message is
        // shown.
        val id = idCarrera.toIntOrNull()
        if (id != null) {
            // Runs in the remembered scope rather than the effect's own scope, so the load lives
            // until the screen leaves the composition.
            cargarFases(
                scope = coroutineScope,
                setCargando = { cargandoFases = it },
                setFases = { fasesCache = it },
                setMensaje = { mensaje = it },
                id = id
            )
        } else {
            mensaje = "id_carrera inválido."
        }
    }

    // Cada vez que cambie la fase: cargar Resultados+Inscritos y cachear
    LaunchedEffect(faseSeleccionadaCodigo, idCarrera) {
        val id = idCarrera.toIntOrNull()
        // Any fase change clears the previous outcome so an old success or error is not shown
        // against new data; an invalid id keeps the message set by the effect above.
        if (id != null) mensaje = null
        guardadoOk = false
        // On first composition no fase is chosen yet, so the caches are just emptied and no
        // request is made.
        if (id == null || faseSeleccionadaCodigo.isBlank()) {
            resultadosCache = emptyList()
            inscritosCache = emptyList()
            return@LaunchedEffect
        }

        cargarDatos(
            scope = coroutineScope,
            setCargando = { cargandoDatos = it },
            setResultados = { resultadosCache = it },
            setInscritos = { inscritosCache = it },
            setMensaje = { mensaje = it },
            id = id,
            codigoFase = faseSeleccionadaCodigo
        )
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        contentAlignment = Alignment.TopStart
    ) {
        BotonVolver(navController)
        // The clock is placed at the top end, 48dp down, the same offset as the column below.
        ClockTopRight(Modifier.align(Alignment.TopEnd).padding(top = 48.dp, end = 4.dp))

        // The 48dp top padding keeps the form below the elements drawn above it in the Box.
        Column(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = 48.dp)
                .fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {

            Text(text = "Carrera: $idCarrera", style = MaterialTheme.typography.titleMedium)
            Text(text = "Puesto: $puesto", style = MaterialTheme.typography.titleMedium)

            Spacer(modifier = Modifier.height(24.dp))

            // --- Selector de fase (desde API) ---
            ExposedDropdownMenuBox(
                expanded = expandedFase,
                onExpandedChange = { expandedFase = !expandedFase }
            ) {
                // The field is read-only and its change handler does nothing, so only the menu
                // items can set the fase.
                OutlinedTextField(
                    value = faseSeleccionadaNombre,
                    onValueChange = {},
                    readOnly = true,
                    label = { Text("Fase") },
                    placeholder = {
                        Text(if (cargandoFases) "Cargando fases..." else "Seleccionar fase")
                    },
                    modifier = Modifier
                        .menuAnchor()
                        .fillMaxWidth()
                )

                // With an empty fasesCache, for example while loading or after a failed load, the
                // menu opens with no items.
                DropdownMenu(
                    expanded = expandedFase,
                    onDismissRequest = { expandedFase = false }
                ) {
                    // Items come in the order set by cargarFases. Picking the fase already
                    // selected leaves the code unchanged, so the effect keyed on it does not run
                    // again.
                    fasesCache.forEach { fase ->
                        DropdownMenuItem(
                            text = { Text(fase.nombre) },
                            onClick = {
                                faseSeleccionadaNombre = fase.nombre
                                faseSeleccionadaCodigo = fase.codigo
                                expandedFase = false
                            }
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(16.dp))

            // --- Dorsal ---
            OutlinedTextField(
                value = dorsal,
                onValueChange = {
                    dorsal = it.filter(Char::isDigit)
                    mensaje = null
                    guardadoOk = false
                },
                label = { Text("Dorsal") },
                placeholder = { Text(if (cargandoDatos) "Cargando datos..." else "Introduce dorsal") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.fillMaxWidth()
            )

            Spacer(modifier = Modifier.height(16.dp))

            // --- Hora/Tiempo ---
            HourMaskField(
                value = hora,
                onValueChange = {
                    hora = it
                    mensaje = null
                    guardadoOk = false
                },
                label = if (esSalida) "Hora de salida" else "Hora de llegada",
                placeholder = "hh:mm:ss.mmm",
                modifier = Modifier.fillMaxWidth()
            )

            Spacer(modifier = Modifier.height(16.dp))

            // The checks run in this order and stop at the first failure, so only one message
            // shows. For example, dorsal "0" parses to 0, fails the < 1 test, and gives "Dorsal
            // inválido." before the fase is checked.
            Button(
                onClick = {
                    mensaje = null
                    guardadoOk = false

                    val id = idCarrera.toIntOrNull()
                    if (id == null) {
                        mensaje = "id_carrera inválido."
                        return@Button
                    }

                    val dorsalInt = dorsal.trim().toIntOrNull()
                    if (dorsalInt == null || dorsalInt < 1) {
                        mensaje = "Dorsal inválido."
                        return@Button
                    }

                    if (faseSeleccionadaCodigo.isBlank()) {
                        mensaje = "Selecciona una fase válida."
                        return@Button
                    }

                    if (hora.length != 9) {
                        // Nine characters means every digit of hh, mm, ss and mmm was typed; a
                        // partial time such as 8 digits is refused.
                        mensaje = "Introduce la hora completa: hh:mm:ss.mmm."
                        return@Button
                    }

                    val horaGuardar = digitsToHourString(hora)

                    // Validación autorización desde API (cacheado)
                    val insc = inscritosCache.firstOrNull { it.dorsal == dorsalInt }
                    if (insc == null) {
                        // The lookup uses the first cached inscrito with this dorsal, taken from
                        // the race-wide list.
                        mensaje = "Dorsal no existe en esta carrera."
                        return@Button
                    }
                    if (!insc.autorizado) {
                        // A registered but unauthorized dorsal stops here, so no dialog opens and
                        // nothing is saved.
                        mensaje = "Piloto NO autorizado. Solo se permite registrar ESTADO (desde web)."
                        return@Button
                    }

                    pedirPermisoBluetoothSiHaceFalta()

                    confirmText =
                        "Confirmar registro\n\n" +
                                "Carrera: $id\n" +
                                "Fase: $faseSeleccionadaCodigo\n" +
                                "Puesto: $puesto\n" +
                                "Dorsal: $dorsalInt\n" +
                                "Hora: $horaGuardar"

                    pendingAction = {
                        // pasa a loading
                        procesando = true

                        coroutineScope.launch {
                            // The message is cleared again when the save actually starts, since
                            // the dialog may have stayed open for a while.
                            mensaje = null

                            // This suspends until the save finishes. The when below handles the Ok
                            // and Error results.
                            val result = guardarResultado(
                                context = context,
                                idCarrera = id,
                                codigoFase = faseSeleccionadaCodigo,
                                esSalida = esSalida,
                                esLlegada = esLlegada,
                                dorsal = dorsalInt,
                                hora = horaGuardar
                            )

                            // vuelve a normal
                            procesando = false

                            // Whichever branch runs, procesando is already false, so the button is
                            // enabled again.
                            when (result) {
                                is GuardarResultado.Ok -> {
                                    mensaje = "✅ Registrado: ${result.msg}"
                                    guardadoOk = true

                                    // Deja lista la siguiente entrada
                                    dorsal = ""
                                    // The fase stays selected, so the effect keyed on it does not
                                    // rerun; the explicit cargarDatos call below is what reloads
                                    // the caches after a save.
                                    hora = ""

                                    // refresca resultados (por si quieres revalidar)
                                    cargarDatos(
                                        scope = coroutineScope,
                                        setCargando = { cargandoDatos = it },
                                        setResultados = { resultadosCache = it },
                                        setInscritos = { inscritosCache = it },
                                        setMensaje = { mensaje = it },
                                        id = id,
                                        codigoFase = faseSeleccionadaCodigo
                                    )
                                }
                                is GuardarResultado.Error -> {
                                    // Inputs are kept on error so the same entry can be retried
                                    // without typing it again.
                                    mensaje = "❌ ${result.msg}"
                                    guardadoOk = false
                                }
                            }
                        }
                    }
                    showConfirm = true
                },
                enabled = !procesando,
                modifier = Modifier.fillMaxWidth()
            ) {
                // The spinner replaces the label while a save runs. enabled = !procesando blocks
                // new clicks until the save ends.
                if (procesando) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        strokeWidth = 2.dp,
                        color = MaterialTheme.colorScheme.onPrimary
                    )
                } else {
                    Text("Registrar")
                }
            }

            // Only one message is shown at a time; the latest setter wins, whether from
            // validation, a load or the save.
            mensaje?.let {
                Spacer(Modifier.height(16.dp))
                Text(
                    it,
                    color = if (guardadoOk) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.error
                )
            }
        }
    }

    // Aceptar closes the dialog before running the action and then clears it. Cancelar only closes
    // and clears it.
    if (showConfirm) {
        AlertDialog(
            onDismissRequest = { showConfirm = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showConfirm = false
                        pendingAction?.invoke()
                        pendingAction = null
                    }
                ) { Text("Aceptar") }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        showConfirm = false
                        pendingAction = null
                    }
                ) { Text("Cancelar") }
            },
            title = { Text("Confirmar") },
            text = { Text(confirmText) }
        )
    }
}

/**
 * setCargando(true) is called before launching, so the placeholder switches at once. The finally
 * block resets it after success or any caught failure. Each failure becomes one message, and the
 * fase list is left as it was.
 */
private fun cargarFases(
    scope: kotlinx.coroutines.CoroutineScope,
    setCargando: (Boolean) -> Unit,
    setFases: (List<FaseDto>) -> Unit,
    setMensaje: (String?) -> Unit,
    id: Int
) {
    setCargando(true)
    scope.launch {
        try {
            // The fases are sorted by orden before they reach the menu; their order from
            // ApiClient.api.getFases does not matter.
            val resp = ApiClient.api.getFases(id)
            // Sorted by orden so the menu lists fases in that order, whatever order the API
            // returns; fases without orden go last.
            setFases(resp.fases.sortedWith(FaseOrdenComparator()))
        } catch (e: retrofit2.HttpException) {
            // An HTTP error with no response shows code -1; a 404 shows "Error HTTP 404 cargando
            // fases."
            setMensaje("Error HTTP ${e.response()?.code() ?: -1} cargando fases.")
        } catch (e: IOException) {
            setMensaje("Sin conexión o timeout.")
        } catch (e: Exception) {
            setMensaje("Error: ${e.message ?: "desconocido"}")
        } finally {
            setCargando(false)
        }
    }
}

/**
 * Both caches are emptied before the request, so data from the previous fase cannot answer a check
 * made during the load. The two requests run one after the other in a single try block.
 */
private fun cargarDatos(
    scope: kotlinx.coroutines.CoroutineScope,
    setCargando: (Boolean) -> Unit,
    setResultados: (List<ResultadoDto>) -> Unit,
    setInscritos: (List<InscritoDto>) -> Unit,
    setMensaje: (String?) -> Unit,
    id: Int,
    codigoFase: String
) {
    setCargando(true)
    setResultados(emptyList())
    setInscritos(emptyList())
    scope.launch {
        try {
            // Resultados are requested first. If this call fails, inscritos are never requested,
            // so the inscritos cache stays empty until the next load.
            val resultados = ApiClient.api.getResultadosFase(id, codigoFase, null)
            setResultados(resultados.resultados)
            // Inscritos are requested for the whole race, not for one fase.
            val inscritos = ApiClient.api.getInscritos(id, null)
            setInscritos(inscritos.inscritos)
        } catch (e: retrofit2.HttpException) {
            setMensaje("Error HTTP ${e.response()?.code() ?: -1} cargando datos.")
        } catch (e: IOException) {
            setMensaje("Sin conexión o timeout.")
        } catch (e: Exception) {
            setMensaje("Error: ${e.message ?: "desconocido"}")
        } finally {
            // Runs on success and on every caught failure, so the loading placeholder never stays
            // on after the request ends.
            setCargando(false)
        }
    }
}
