/*
 * Shows the device's current time as HH:mm:ss and refreshes it every second for as long as the
 * composable stays on screen.
 */
package com.example.p1registro

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import kotlinx.coroutines.delay
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun ClockTopRight(modifier: Modifier = Modifier) {
    // Remembered, so one SimpleDateFormat is reused instead of being rebuilt on every
    // recomposition.
    val formato = remember { SimpleDateFormat("HH:mm:ss", Locale.getDefault()) }
    // Starts with the current time, so the first frame already shows a clock.
    var ahora by remember { mutableStateOf(formato.format(Date())) }
    // Refreshed every second while the screen shows it.
    LaunchedEffect(Unit) {
        // The loop ends only when the effect's coroutine is cancelled, which happens as the clock
        // leaves the composition.
        while (true) {
            ahora = formato.format(Date())
            delay(1000)
        }
    }
    Text(ahora, modifier = modifier, style = MaterialTheme.typography.titleMedium)
}
