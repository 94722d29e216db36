/*
 * Checks the start screen after the splash, including a running clock shown as HH:MM:SS. It then
 * checks searching by race code: an empty code, an unknown code, a circuit code that leads to
 * puesto choice and its timing screen, and a rally code that opens the rally screen.
 */
package com.example.p1registro

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.semantics.SemanticsProperties
import org.junit.Assert.assertTrue
import org.junit.Test

class StartAndFindTest : AppTest() {
    @Test
    fun startShowsPag1AfterTheSplash() {
        start()
        listOf("P1 Registro", "Buscar", "Doblador Offline", "Ajustes").forEach { assertTrue(it, has(it)) }
        // Matches a node whose whole text is two digits, colon, two digits, colon, two digits.
        compose.onNode(SemanticsMatcher("clock") { node ->
            node.config.getOrElse(SemanticsProperties.Text) { emptyList() }
                .any { Regex("\\d\\d:\\d\\d:\\d\\d").matches(it.text) }
        }).assertExists()
    }

    @Test
    fun findRaceByCodeOpensPag2Pag3OrTheRallyScreen() {
        start()
        click("Buscar")
        waitFor("Introduce un código.")
        click("OK")
        typeCode("NOPE")
        click("Buscar")
        waitFor("Carrera no encontrada.")
        click("OK")

        // hasText also matches an editable field's current text, so the field still holding NOPE
        // is found and replaced.
        type("NOPE", "CIRCUITO1")
        click("Buscar")
        waitFor("Elige tu puesto")
        click("Salida")
        waitFor("Puesto: SALIDA")

        click("Volver")
        waitFor("Elige tu puesto")
        // Two Volver clicks step back from the puesto screen to the choice screen, then to the
        // start screen.
        click("Volver")
        waitFor("Doblador Offline")
        typeCode("RALLY1")
        click("Buscar")
        waitFor("Rally - Carrera: 2")
    }
}
