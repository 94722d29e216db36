/*
 * A shared Volver button that pops the current screen off the back stack and returns to whichever
 * screen navigated here.
 */
package com.example.p1registro

import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

@Composable
fun BotonVolver(navController: NavHostController) {
    OutlinedButton(onClick = { navController.popBackStack() }) { Text("Volver") }
}
