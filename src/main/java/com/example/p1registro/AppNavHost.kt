/*
 * Declares every screen route of the app and how route arguments reach each screen composable. The
 * splash screen starts the stack and is removed once it hands over to pag1. The race screens
 * receive their arguments as strings and parse them themselves. Only the routes listed here can be
 * navigated to; navigate() throws for any other string.
 */
package com.example.p1registro

import androidx.compose.runtime.Composable
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController

@Composable
fun AppNavHost() {
    // rememberNavController keeps the same controller, and so the same back stack, across
    // recompositions.
    val navController = rememberNavController()
    // Route strings here must match those passed to navigate() exactly, including placeholder
    // order; "splash" is shown first.
    NavHost(navController = navController, startDestination = "splash") {
        composable("splash") {
            SplashScreen(onNavigate = {
                // 🔥 Go to Pag1, remove splash from backstack
                navController.navigate("pag1") {
                    // Without this, Back from pag1 would show the splash again.
                    popUpTo("splash") {
                        inclusive = true // 🔥 Remove Splash as well
                    }
                }
            })
        }
        // pag1 takes no arguments.
        composable("pag1") { Pag1(navController) }
        // A missing idCarrera argument becomes an empty string, so Pag2, Pag3 and RallyScreen
        // always receive non-null text.
        composable("pag2/{idCarrera}") { backStackEntry ->
            val idCarrera = backStackEntry.arguments?.getString("idCarrera") ?: ""
            Pag2(navController, idCarrera)
        }
        // The second placeholder carries the puesto text chosen in Pag2, SALIDA or LLEGADA.
        composable("pag3/{idCarrera}/{puesto}") { backStackEntry ->
            val idCarrera = backStackEntry.arguments?.getString("idCarrera") ?: ""
            val puesto = backStackEntry.arguments?.getString("puesto") ?: ""
            Pag3(navController, idCarrera, puesto)
        }
        composable("rally/{idCarrera}") { backStackEntry ->
            val idCarrera = backStackEntry.arguments?.getString("idCarrera") ?: ""
            RallyScreen(navController, idCarrera)
        }
        composable("dobladorOffline") { DobladorOfflineScreen(navController) }
        composable("ajustes") { AjustesScreen(navController) }
    }
}
