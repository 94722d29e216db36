/*
 * Root composable: applies the app theme and places the surface holding the navigation host inside
 * it.
 */
package com.example.p1registro

import androidx.compose.runtime.Composable
import com.example.p1registro.ui.theme.P1RegistroTheme

@Composable
fun P1RegistroApp() {
    // Light theme, dynamic color off
    P1RegistroTheme(false, false) {
        // The Surface sits inside the theme so it picks up these light colors.
        AppSurface()
    }
}
