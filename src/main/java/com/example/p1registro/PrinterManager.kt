/*
 * Sends plain-text tickets to a paired Bluetooth printer over an RFCOMM socket.
 * hasBluetoothPermission gates both the permission requests on the screens and every print. print
 * looks up the printer named in Ajustes among the bonded devices, connects, writes the lines and
 * closes the socket. It returns a PrintResult for every failure it expects instead of throwing.
 * All the work runs on Dispatchers.IO, so callers can await it from a UI coroutine.
 */
package com.example.p1registro

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import java.util.UUID

// Before Android 12 there is no BLUETOOTH_CONNECT runtime permission, so it counts as granted.
fun hasBluetoothPermission(context: Context): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED

/** Prints text on the Bluetooth printer set in Ajustes, found among the bonded devices. */
object PrinterManager {
    /**
     * ok tells callers which color to use, and message is the user-facing text for either outcome.
     */
    data class PrintResult(val ok: Boolean, val message: String)

    // Serial Port Profile, which Bluetooth ticket printers speak.
    private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    /**
     * The checks run in the order permission, adapter, setting and pairing, and the first one that
     * fails becomes the result before any connection is tried.
     */
    suspend fun print(context: Context, lines: List<String>): PrintResult = withContext(Dispatchers.IO) {
        if (!hasBluetoothPermission(context)) {
            return@withContext PrintResult(false, "Sin permiso Bluetooth.")
        }
        val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
            ?: return@withContext PrintResult(false, "Este dispositivo no tiene Bluetooth.")
        val impresora = Ajustes.impresora(context)
        if (impresora.isBlank()) {
            return@withContext PrintResult(false, "No hay impresora configurada en Ajustes.")
        }
        // The setting holds a name or a MAC address.
        val device = adapter.bondedDevices.orEmpty().firstOrNull {
            // The name must match exactly, while a MAC address matches in any letter case; the
            // first bonded device that matches wins.
            it.name == impresora || it.address.equals(impresora, ignoreCase = true)
        } ?: return@withContext PrintResult(false, "Impresora $impresora no emparejada.")
        try {
            // use closes the socket after both success and failure.
            device.createRfcommSocketToServiceRecord(SPP_UUID).use { socket ->
                socket.connect()
                // Example: ["PUESTO", "P1"] is sent as "PUESTO\nP1\n\n\n", so blank lines follow
                // the last text line; Kotlin's toByteArray encodes it as UTF-8.
                socket.outputStream.write((lines.joinToString("\n") + "\n\n\n").toByteArray())
                socket.outputStream.flush()
            }
            PrintResult(true, "Ticket impreso.")
        } catch (e: IOException) {
            PrintResult(false, "Error de impresión: ${e.message ?: "desconocido"}")
        }
    }

    /**
     * A two-line ticket: the word PUESTO, then the puesto's name.
     */
    suspend fun printRallyPuesto(context: Context, puestoNombre: String): PrintResult =
        print(context, listOf("PUESTO", puestoNombre))
}
