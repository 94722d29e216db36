/*
 * Unit-level checks without navigating screens. The first covers the hour input mask's text and
 * cursor mapping. The second covers the reason PrinterManager.print gives for each Bluetooth
 * failure. The third covers guardarResultado's outcome against the local HTTP server.
 */
package com.example.p1registro

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.io.IOException
import java.util.UUID

@RunWith(AndroidJUnit4::class)
class RulesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun hourMaskMapsEveryOffsetOfEveryLength() {
        val digits = "123456789"
        assertEquals("12:34:56.789", digitsToHourString(digits))
        // Every prefix of "123456789", from empty to all nine digits, is checked.
        for (n in 0..9) {
            val shown = HourMask.filter(AnnotatedString(digits.take(n)))
            assertEquals(digitsToHourString(digits.take(n)), shown.text.text)
            // For every cursor offset: the displayed offset stays inside the text, has exactly o
            // digits before it, and maps back to o.
            for (o in 0..n) {
                val t = shown.offsetMapping.originalToTransformed(o)
                assertTrue(t <= shown.text.length && shown.text.text.take(t).count(Char::isDigit) == o)
                assertEquals(o, shown.offsetMapping.transformedToOriginal(t))
            }
        }
    }

    @Test
    fun printerFailuresSayWhy() = runBlocking {
        val ticket = listOf("Dorsal: 1")
        // Each step adds one missing condition. With no permission, the message mentions permiso.
        // With permission granted but no printer saved, it is No hay impresora. With PRN-1 saved
        // but not bonded, it is no emparejada.
        assertTrue(PrinterManager.print(app, ticket).message.contains("permiso"))
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        assertTrue(PrinterManager.print(app, ticket).message.contains("No hay impresora"))

        Ajustes.guardar(app, ApiClient.DEFAULT_URL, "PRN-1")
        assertTrue(PrinterManager.print(app, ticket).message.contains("no emparejada"))

        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        val printer = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(adapter).setBondedDevices(setOf(printer))
        // The printer is saved by MAC address here, not by name, and is bonded, so print gets as
        // far as connecting.
        Ajustes.guardar(app, ApiClient.DEFAULT_URL, "00:11:22:33:44:55")
        val socket = printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        shadowOf(socket).setConnectException(IOException("apagada"))
        socket.close()
        val result = PrinterManager.print(app, ticket)
        // The connect exception's own message, apagada, is passed through in the result, with ok
        // false.
        assertTrue(!result.ok && result.message.contains("apagada"))
    }

    @Test
    fun guardarResultadoReportsHttpErrorsAndKeepsATimeThatWasNotPrinted() = runBlocking {
        ApiClient.setBaseUrl(ApiStub.url)
        // Phase NOPE makes the server answer 404, which becomes this exact Error message.
        val error = guardarResultado(app, 1, "NOPE", true, false, 7, "10:00:00.000")
        assertEquals(GuardarResultado.Error("Error HTTP 404 guardando resultado."), error)

        // No Bluetooth permission is granted in this test, so the ticket is not printed. The
        // result is still Ok, its message says no impreso, and the time is stored on the server.
        val ok = guardarResultado(app, 1, "CAR", false, true, 7, "11:00:00.000") as GuardarResultado.Ok
        assertTrue(ok.msg, ok.msg.contains("no impreso"))
        assertTrue(java.net.URL("${ApiStub.url}carreras/1/fases/CAR/resultados").readText().contains("11:00:00.000"))
    }
}
