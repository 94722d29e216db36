/*
 * The entry activity: it applies the stored server URL to the API client, then sets the Compose
 * content to the app's root composable.
 */
package com.example.p1registro

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The server URL stored in Ajustes is applied before any screen calls the API.
        ApiClient.setBaseUrl(Ajustes.serverUrl(this))
        setContent { P1RegistroApp() }
    }
}
