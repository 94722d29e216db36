/*
 * An offline screen that prints a ticket with a dorsal and a hand-typed time on the configured
 * Bluetooth printer, without calling the API or storing anything. It asks for the Bluetooth
 * connect permission when it opens. On Imprimir it checks the dorsal and the nine time digits,
 * then hands three ticket lines to PrinterManager on a coroutine. While that print runs the button
 * is disabled. The result shows below it in the primary color on success and the error color
 * otherwise, and editing either field clears it.
 */
package com.example.p1registro

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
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
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch

/** Offline mode: prints a dorsal and time ticket with no API. */
@Composable
fun DobladorOfflineScreen(navController: NavHostController) {
    val context = LocalContext.current
    var dorsal by remember { mutableStateOf("") }
    var hora by remember { mutableStateOf("") }
    var mensaje by remember { mutableStateOf<String?>(null) }
    // impresoOk picks the message color; it is reset to false at the start of every attempt, so
    // validation errors always show as errors.
    var impresoOk by remember { mutableStateOf(false) }
    // procesando is true from the launch until the print ends, and it disables Imprimir so one tap
    // can't start two prints.
    var procesando by remember { mutableStateOf(false) }
    // The scope is tied to this screen, so a print still running is cancelled if the screen leaves
    // the composition.
    val scope = rememberCoroutineScope()

    // A refusal only leaves a warning; PrinterManager checks the permission again on every print
    // and fails with its own message.
    val permLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (!granted) mensaje = "Permiso Bluetooth denegado. No se podrá imprimir."
    }
    // Runs once when the screen is first composed, so the system dialog appears only if the
    // permission is missing.
    LaunchedEffect(Unit) {
        if (!hasBluetoothPermission(context)) permLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT)
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp)
    ) {
        BotonVolver(navController)
        ClockTopRight(Modifier.align(Alignment.TopEnd).padding(top = 48.dp, end = 4.dp))

        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(text = "Doblador Offline", style = MaterialTheme.typography.headlineMedium)
            Spacer(Modifier.height(24.dp))
            // Non-digits are dropped as they are typed, so the field only ever holds digits or
            // nothing.
            OutlinedTextField(
                value = dorsal,
                onValueChange = {
                    dorsal = it.filter(Char::isDigit)
                    mensaje = null
                },
                label = { Text("Dorsal") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(16.dp))
            // hora holds only raw digits, at most nine; the mask draws the separators.
            HourMaskField(
                value = hora,
                onValueChange = {
                    hora = it
                    mensaje = null
                },
                label = "Hora",
                placeholder = "hh:mm:ss.mmm",
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(16.dp))
            Button(
                onClick = {
                    val dorsalInt = dorsal.trim().toIntOrNull()
                    impresoOk = false
                    if (dorsalInt == null || dorsalInt < 1) {
                        // Reached for "0", an empty field or a number too large for Int; "007"
                        // parses as 7 and passes.
                        mensaje = "Dorsal inválido."
                        return@Button
                    }
                    if (hora.length != 9) {
                        // Fewer than nine digits means part of hh:mm:ss.mmm is still missing.
                        mensaje = "Introduce la hora completa: hh:mm:ss.mmm."
                        return@Button
                    }
                    procesando = true
                    scope.launch {
                        // Example: dorsal 12 with the digits "103005250" gives the lines DOBLADOR
                        // OFFLINE, Dorsal: 12 and Hora: 10:30:05.250.
                        val result = PrinterManager.print(
                            context,
                            listOf("DOBLADOR OFFLINE", "Dorsal: $dorsalInt", "Hora: ${digitsToHourString(hora)}")
                        )
                        impresoOk = result.ok
                        mensaje = result.message
                        procesando = false
                    }
                },
                enabled = !procesando,
                modifier = Modifier.fillMaxWidth()
            ) { Text("Imprimir") }

            mensaje?.let {
                Spacer(Modifier.height(16.dp))
                Text(
                    it,
                    color = if (impresoOk) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.error
                )
            }
        }
    }
}
