/*
 * Formats navigation routes by putting the given ids into fixed path segments.
 */
package com.example.p1registro

// Builds the routes that AppNavHost declares, in the same placeholder order.
object Routes {
    fun pag2(idCarrera: String) = "pag2/$idCarrera"
    fun pag3(idCarrera: String, puesto: String) = "pag3/$idCarrera/$puesto"
    fun rally(idCarrera: String) = "rally/$idCarrera"
}
