/*
 * Wraps the navigation host in a full-screen Material Surface, so every screen is drawn on the
 * theme's background and content color.
 */
package com.example.p1registro

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun AppSurface() {
    // The full-size Surface paints the theme background behind every screen the NavHost shows.
    Surface(modifier = Modifier.fillMaxSize()) {
        AppNavHost()
    }
}
