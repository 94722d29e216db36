/*
 * Checks printing with the offline ticket screen, and the settings screen. The settings test saves
 * an invalid URL and a valid one. It then restarts the activity without writing settings, which
 * shows that the stored URL and printer name are both read back and used.
 */
package com.example.p1registro

import org.junit.Assert.assertTrue
import org.junit.Test

class OfflineAndAjustesTest : AppTest() {
    @Test
    fun offlineTicketIsPrintedWithoutTheApi() {
        start()
        click("Doblador Offline")
        waitFor("Imprimir")
        click("Imprimir")
        waitFor("Dorsal inválido.")
        type("Dorsal", "5")
        // Nine digits are shown as a time: 102030456 becomes 10:20:30.456.
        type("Hora", "102030456")
        click("Imprimir")
        val ticket = impreso()
        assertTrue(ticket, "Dorsal: 5" in ticket && "Hora: 10:20:30.456" in ticket)
        waitFor("Ticket impreso.")
    }

    @Test
    fun ajustesStoresWhatTheNextStartShowsAndUses() {
        val primera = start()
        click("Ajustes")
        waitFor(ApiStub.url)
        assertTrue(has("PRN-1"))
        type("URL del servidor", "no es una url")
        click("Guardar")
        waitFor("URL no válida")

        // Nothing listens on port 1, so a search at the next start shows that it uses this URL.
        type("URL del servidor", "http://127.0.0.1:1/")
        type("Impresora Bluetooth (nombre o MAC)", "PRN-2")
        click("Guardar")
        waitFor("Ajustes guardados.")

        primera.close()
        // The activity is relaunched without Ajustes.guardar, so the unreachable URL can only come
        // from the earlier Guardar.
        start(settings = false)
        typeCode("CIRCUITO1")
        click("Buscar")
        waitFor("Sin conexión o timeout.")
        click("OK")
        click("Ajustes")
        waitFor("http://127.0.0.1:1/")
        assertTrue(has("PRN-2"))
    }
}
