/*
 * Lets the user edit and store the server URL and the Bluetooth printer, which the rest of the app
 * reads back through the Ajustes object. Ajustes keeps both values in a private SharedPreferences
 * file and supplies a fallback when one was never saved. AjustesScreen fills its two text fields
 * from those stored values. On Guardar it first rebuilds the API client with the new URL and only
 * then stores both fields, so a rejected URL leaves the previous settings in force. A message
 * below the button reports the outcome, in a color that shows whether the save succeeded.
 */
package com.example.p1registro

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

/** The settings the app reads: ApiClient's base URL and the printer PrinterManager prints on. */
object Ajustes {
    private const val KEY_SERVER_URL = "server_url"
    private const val KEY_IMPRESORA = "impresora"

    private fun prefs(context: Context) = context.getSharedPreferences("ajustes", Context.MODE_PRIVATE)

    /**
     * With nothing saved yet, the API default is returned, so a fresh install points at
     * ApiClient.DEFAULT_URL.
     */
    fun serverUrl(context: Context) = prefs(context).getString(KEY_SERVER_URL, null) ?: ApiClient.DEFAULT_URL
    /**
     * An unset printer reads as an empty string, which PrinterManager treats as no printer
     * configured.
     */
    fun impresora(context: Context) = prefs(context).getString(KEY_IMPRESORA, null) ?: ""

    fun guardar(context: Context, serverUrl: String, impresora: String) {
        // Both keys go through one editor, so they are written together; apply() updates the
        // in-memory values at once and writes to disk in the background.
        prefs(context).edit().putString(KEY_SERVER_URL, serverUrl).putString(KEY_IMPRESORA, impresora).apply()
    }
}

@Composable
fun AjustesScreen(navController: NavHostController) {
    val context = LocalContext.current
    // remember keeps the typed text across recompositions; the stored values are read only when
    // the screen first enters the composition.
    var serverUrl by remember { mutableStateOf(Ajustes.serverUrl(context)) }
    var impresora by remember { mutableStateOf(Ajustes.impresora(context)) }
    // mensaje stays null until the first save attempt, so no status line shows before then.
    var mensaje by remember { mutableStateOf<String?>(null) }
    var guardadoOk by remember { mutableStateOf(false) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp)
    ) {
        BotonVolver(navController)

        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(text = "Ajustes", style = MaterialTheme.typography.headlineMedium)
            Spacer(Modifier.height(24.dp))
            OutlinedTextField(
                value = serverUrl,
                onValueChange = { serverUrl = it },
                label = { Text("URL del servidor") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = impresora,
                onValueChange = { impresora = it },
                label = { Text("Impresora Bluetooth (nombre o MAC)") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(16.dp))
            Button(
                onClick = {
                    val url = serverUrl.trim()
                    // Applied first: a URL that Retrofit refuses throws and nothing is stored.
                    try {
                        ApiClient.setBaseUrl(url)
                        // Only trimmed values are stored; a URL that Retrofit refuses, such as one
                        // without the trailing slash it requires, never reaches this line.
                        Ajustes.guardar(context, url, impresora.trim())
                        mensaje = "Ajustes guardados."
                        guardadoOk = true
                    } catch (e: IllegalArgumentException) {
                        // Falls back to the URL itself when the exception carries no message.
                        mensaje = "URL no válida: ${e.message ?: url}"
                        guardadoOk = false
                    }
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Guardar") }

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
}
