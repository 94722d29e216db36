/*
 * Renders the start screen, where a race code typed by the user is looked up through ApiClient and
 * the user is sent to a rally or a non-rally route, or to the offline and settings screens. The
 * four remembered state values are shared between the search button's coroutine and the warning
 * dialog. The search handler writes dialogText before it sets showDialog, and the dialog block at
 * the end of the function reads both. While loading is true the text field and all three buttons
 * are disabled, so only one lookup runs at a time.
 */
package com.example.p1registro

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch

/**
 * All navigation from this screen goes through the given navController; the screen itself keeps no
 * navigation state.
 */
@Composable
fun Pag1(navController: NavHostController) {

    // Estados de UI
    var raceCode by remember { mutableStateOf("") }
    // showDialog and dialogText act as a pair: every error path sets the text first, then raises
    // the flag.
    var showDialog by remember { mutableStateOf(false) }
    var dialogText by remember { mutableStateOf("") }
    // Set to true just before the request is launched and reset in finally, so it covers the whole
    // network call whatever the outcome.
    var loading by remember { mutableStateOf(false) }

    // This scope is bound to the composition, so a lookup still running when Pag1 leaves the
    // screen is cancelled along with it.
    val scope = rememberCoroutineScope()

    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp)
    ) {
        // Reloj en esquina superior derecha
        ClockTopRight(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 48.dp, end = 4.dp)
        )

        // The vertical scroll keeps every button reachable when the screen is too short for the
        // column, for example with the keyboard open.
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(text = "P1 Registro", style = MaterialTheme.typography.headlineMedium)
            Spacer(Modifier.height(6.dp))
            Text(
                text = "Busca una carrera o entra al modo offline",
                style = MaterialTheme.typography.bodyMedium
            )

            Spacer(Modifier.height(24.dp))

            // Tarjeta principal con buscador por código
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text("Carrera", style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(12.dp))

                    OutlinedTextField(
                        value = raceCode,
                        onValueChange = { raceCode = it },
                        placeholder = { Text("Escribe el código de tu carrera") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !loading
                    )

                    Spacer(Modifier.height(16.dp))

                    // The code is trimmed before use, so "  ab1 " is searched as "ab1", and input
                    // of only spaces counts as empty.
                    Button(
                        onClick = {
                            val code = raceCode.trim()
                            if (code.isEmpty()) {
                                dialogText = "Introduce un código."
                                showDialog = true
                                // Leaves the click lambda before loading is touched, so an empty
                                // code never starts a request or disables the form.
                                return@Button
                            }

                            loading = true
                            scope.launch {
                                try {
                                    // The catch blocks below go from the most specific to the most
                                    // general, so an HTTP error status is reported by its code
                                    // rather than by the generic Exception branch.
                                    val dto = ApiClient.api.getCarreraByCode(code)
                                    val idStr = dto.idCarrera.toString()
                                    val tipo = dto.tipoCarrera

                                    // The comparison ignores case, so "Rally" or "RALLY" opens the
                                    // rally route; any other type opens the pag2 route with the
                                    // same id.
                                    if (tipo.equals("rally", ignoreCase = true)) {
                                        navController.navigate(Routes.rally(idStr))
                                    } else {
                                        navController.navigate(Routes.pag2(idStr))
                                    }
                                } catch (e: retrofit2.HttpException) {
                                    // If the exception carries no response, the code is null and
                                    // the fallback message reads "Error HTTP -1."; a 500 reads
                                    // "Error HTTP 500.".
                                    val code = e.response()?.code()
                                    dialogText = when (code) {
                                        404 -> "Carrera no encontrada."
                                        401 -> "No autorizado."
                                        else -> "Error HTTP ${code ?: -1}."
                                    }
                                    showDialog = true
                                } catch (e: java.io.IOException) {
                                    // Covers network-level failures such as no connection or a
                                    // timeout, where no HTTP status exists.
                                    dialogText = "Sin conexión o timeout."
                                    showDialog = true
                                } catch (e: Exception) {
                                    dialogText = "Error: ${e.message ?: "desconocido"}"
                                    showDialog = true
                                } finally {
                                    // Runs after navigation as well as after every error, so the
                                    // form is enabled again in all cases.
                                    loading = false
                                }
                            }
                        },
                        enabled = !loading,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        // The label shows the same loading flag that disables the button, which
                        // tells the user why it cannot be pressed.
                        Text(if (loading) "Buscando..." else "Buscar")
                    }

                }
            }

            // The offline button navigates to a fixed route string and, like the search button, is
            // disabled while a lookup runs.
            Spacer(Modifier.height(12.dp))

            // Botón Offline
            OutlinedButton(
                onClick = { navController.navigate("dobladorOffline") },
                modifier = Modifier.fillMaxWidth(),
                enabled = !loading
            ) { Text("Doblador Offline") }

            Spacer(Modifier.height(12.dp))

            // Botón Ajustes
            OutlinedButton(
                onClick = { navController.navigate("ajustes") },
                modifier = Modifier.fillMaxWidth(),
                enabled = !loading
            ) { Text("Ajustes") }
        }
    }

    // Both the OK button and dismissing the dialog only clear showDialog; dialogText keeps its old
    // value, and blank text shows a generic fallback message.
    if (showDialog) {
        AlertDialog(
            onDismissRequest = { showDialog = false },
            confirmButton = {
                TextButton({ showDialog = false }) { Text("OK") }
            },
            title = { Text("Aviso") },
            text = { Text(dialogText.ifBlank { "Operación no válida." }) }
        )
    }
}
