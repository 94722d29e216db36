/*
 * Shows the app title centred on a full screen, then calls onNavigate once after a 1.5 second
 * pause.
 */
package com.example.p1registro

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.delay

@Composable
fun SplashScreen(onNavigate: () -> Unit) {
    // Keyed on Unit, so onNavigate runs once per visit.
    LaunchedEffect(Unit) {
        // If the screen leaves composition within 1500 ms, the effect's coroutine is cancelled, so
        // onNavigate never runs.
        delay(1500)
        onNavigate()
    }
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text("P1 Registro", style = MaterialTheme.typography.displaySmall)
    }
}
