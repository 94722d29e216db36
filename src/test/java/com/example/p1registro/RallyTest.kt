/*
 * Drives the rally screen for race RALLY1. It saves and prints a start at one puesto. At a finish
 * puesto it takes two arrivals, deletes one, then saves the other with a dorsal. Last, it prints
 * the listado for that puesto and the puesto itself.
 */
package com.example.p1registro

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RallyTest : AppTest() {
    /**
     * Opens the Puesto menu and waits for the option before clicking it.
     */
    private fun elegirPuesto(nombre: String) {
        click("Puesto")
        waitFor(nombre)
        click(nombre)
    }

    @Test
    fun rallySalidaLlegadasListadoAndPuestoArePrinted() {
        start()
        typeCode("RALLY1")
        click("Buscar")
        waitFor("Rally - Carrera: 2")
        compose.waitForIdle()
        compose.waitUntil(10_000) { !has("Cargando puestos...") }

        elegirPuesto("Salida TC1")
        // 090000000 is entered as 09:00:00.000.
        type("Hora de salida", "090000000")
        click("Guardar salida")
        waitFor("Dorsal inválido.")
        type("Dorsal", "21")
        click("Guardar salida")
        waitFor("✅ Guardado: dorsal 21, 09:00:00.000")
        assertTrue(impreso().contains("Dorsal: 21"))

        elegirPuesto("Meta TC1")
        // Each click takes one pending arrival with its own Eliminar button; deleting the first
        // after confirming should leave exactly one.
        click("Tomar llegada")
        click("Tomar llegada")
        compose.onAllNodesWithText("Eliminar")[0].performClick()
        click("Sí, eliminar")
        compose.waitForIdle()
        assertEquals(1, compose.onAllNodesWithText("Eliminar").fetchSemanticsNodes().size)
        type("Dorsal", "22")
        click("Guardar")
        waitFor("✅ Guardado: dorsal 22")
        assertTrue(impreso().contains("Dorsal: 22"))
        // Once the pending arrival is saved as dorsal 22, no Eliminar button remains.
        assertEquals(0, compose.onAllNodesWithText("Eliminar").fetchSemanticsNodes().size)

        click("Listado")
        // This finds the listado's print button. Excluding texts with "puesto" skips the Imprimir
        // puesto button.
        compose.onNode(hasText("Imprimir", substring = true) and hasClickAction() and !hasText("puesto", substring = true))
            .performClick()
        val listado = impreso()
        // The listado belongs to Meta TC1, so it holds dorsal 22 but not dorsal 21, which was
        // saved at Salida TC1.
        assertTrue(listado, "LISTADO" in listado && "Dorsal 22" in listado && "Dorsal 21" !in listado)
        waitFor("Ticket impreso.")

        click("Imprimir puesto")
        assertTrue(impreso().contains("Meta TC1"))
    }
}
