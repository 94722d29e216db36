/*
 * Lets the user pick the start or finish post for a race that is not a rally, with the race id and
 * the clock shown above two buttons. Each button navigates on with the same idCarrera text and a
 * fixed puesto value, SALIDA or LLEGADA. idCarrera is shown as received and is not parsed here.
 * navigate is called without popUpTo, so Pag2 stays on the back stack and Volver on the next
 * screen returns to it.
 */
package com.example.p1registro

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

/** Post choice for a race that is not a rally: Pag3 knows the puestos SALIDA and LLEGADA. */
@Composable
fun Pag2(navController: NavHostController, idCarrera: String) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp)
    ) {
        BotonVolver(navController)
        ClockTopRight(Modifier.align(Alignment.TopEnd).padding(top = 48.dp, end = 4.dp))

        // The column is centred in the Box, while Volver and the clock sit at its top corners.
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(text = "Carrera: $idCarrera", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(6.dp))
            Text(text = "Elige tu puesto", style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(24.dp))
            Button(
                onClick = { navController.navigate(Routes.pag3(idCarrera, "SALIDA")) },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Salida") }
            Spacer(Modifier.height(12.dp))
            Button(
                onClick = { navController.navigate(Routes.pag3(idCarrera, "LLEGADA")) },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Llegada") }
        }
    }
}
