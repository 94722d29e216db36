/*
 * Follows a circuit race to the timing screen. It selects a phase and checks that phases are
 * listed by order. It then checks the errors for an unknown dorsal and an unauthorised one.
 * Finally it confirms a valid registration and checks the screen, the printed ticket and the
 * result stored on the server.
 */
package com.example.p1registro

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.hasAnyAncestor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.URL

class Pag3Test : AppTest() {
    @Test
    fun registerATimeSavesItAndPrintsTheTicket() {
        start()
        typeCode("CIRCUITO1")
        click("Buscar")
        waitFor("Elige tu puesto")
        click("Salida")
        compose.waitUntil(10_000) { !has("Cargando fases...") }

        // Fases come in orden, the one without orden last.
        click("Fase")
        // hasAnyAncestor(isPopup()) keeps to the open menu's items. Equal sorted tops mean
        // Clasificación is above Carrera, which is above Libres.
        val fases = listOf("Clasificación", "Carrera", "Libres").map {
            compose.onNode(hasText(it) and hasAnyAncestor(isPopup())).fetchSemanticsNode().boundsInRoot.top
        }
        assertEquals(fases.sorted(), fases)
        click("Clasificación")
        // Idling first lets the phase selection start its load, so the loading text is not found
        // absent before it ever appears.
        compose.waitForIdle()
        compose.waitUntil(10_000) { !has("Cargando datos...") }

        type("Hora de salida", "101112345")
        type("Dorsal", "99")
        click("Registrar")
        // Dorsal 99 is unknown to the race, while dorsal 8 exists but is refused.
        waitFor("Dorsal no existe en esta carrera.")
        type("Dorsal", "8")
        click("Registrar")
        waitFor("Piloto NO autorizado")

        type("Dorsal", "7")
        click("Registrar")
        waitFor("Confirmar registro")
        click("Aceptar")
        waitFor("✅ Registrado")
        assertTrue(has("10:11:12.345"))
        val ticket = impreso()
        assertTrue(ticket, "Dorsal: 7" in ticket && "Hora: 10:11:12.345" in ticket && "Fase: CLA" in ticket)
        // The server's stored result for dorsal 7 in phase CLA must hold the registered start
        // time.
        val guardado = URL("${ApiStub.url}carreras/1/fases/CLA/resultados?dorsal=7").readText()
        assertTrue(guardado, "\"horaSalida\": \"10:11:12.345\"" in guardado)
    }
}
