/*
 * Picks a Material 3 colour scheme and wraps content in MaterialTheme with it. Wallpaper-based
 * colours are used when dynamicColor allows it and the platform supports them; otherwise one of
 * two fixed schemes is used.
 */
package com.example.p1registro.ui.theme

import android.os.Build
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/**
 * Only primary and secondary are set; every other colour role keeps the defaults of
 * lightColorScheme or darkColorScheme.
 */
private val LightColors = lightColorScheme(primary = Color(0xFF1565C0), secondary = Color(0xFFC62828))
private val DarkColors = darkColorScheme(primary = Color(0xFF90CAF9), secondary = Color(0xFFEF9A9A))

@Composable
fun P1RegistroTheme(
    darkTheme: Boolean,
    dynamicColor: Boolean,
    content: @Composable () -> Unit
) {
    // Dynamic colours exist from Android 12 on.
    val colorScheme = when {
        // Both conditions must hold: with dynamicColor true on API 30, this branch is skipped.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        // That fallback case, with darkTheme true, ends up here with DarkColors.
        darkTheme -> DarkColors
        else -> LightColors
    }
    MaterialTheme(colorScheme = colorScheme, content = content)
}
