/*
 * Posts one start or finish time to the server, then prints a matching ticket, and turns the
 * outcome into a GuardarResultado. Ok means the server accepted the time, whatever the printer
 * did. Error means the post failed and nothing was printed. textoGuardado builds the success text
 * and appends the printer's message when no ticket came out.
 */
package com.example.p1registro

import android.content.Context
import java.io.IOException

sealed class GuardarResultado {
    data class Ok(val msg: String) : GuardarResultado()
    data class Error(val msg: String) : GuardarResultado()
}

/** Ok's text for a stored time: the dorsal and time, and why no ticket came out if none did. */
fun textoGuardado(dorsal: Int, hora: String, impresion: PrinterManager.PrintResult): String =
    "dorsal $dorsal, $hora" + if (impresion.ok) "" else ". Guardado, pero no impreso: ${impresion.message}"

/** Saves the time through the API, then prints its ticket; a failed print leaves the time saved. */
suspend fun guardarResultado(
    context: Context,
    idCarrera: Int,
    codigoFase: String,
    esSalida: Boolean,
    esLlegada: Boolean,
    dorsal: Int,
    hora: String
): GuardarResultado {
    try {
        ApiClient.api.postResultado(
            idCarrera,
            codigoFase,
            ResultadoDto(
                dorsal = dorsal,
                horaSalida = if (esSalida) hora else null,
                horaLlegada = if (esLlegada) hora else null
            )
        )
    } catch (e: retrofit2.HttpException) {
        // When there is no response, the message shows the code as -1.
        return GuardarResultado.Error("Error HTTP ${e.response()?.code() ?: -1} guardando resultado.")
    } catch (e: IOException) {
        return GuardarResultado.Error("Sin conexión o timeout.")
    } catch (e: Exception) {
        return GuardarResultado.Error("Error: ${e.message ?: "desconocido"}")
    }
    // esSalida wins if both flags are set; with neither set, the ticket's Puesto line is left
    // empty.
    val puesto = if (esSalida) "SALIDA" else if (esLlegada) "LLEGADA" else ""
    val impresion = PrinterManager.print(
        context,
        listOf("Carrera: $idCarrera", "Fase: $codigoFase", "Puesto: $puesto", "Dorsal: $dorsal", "Hora: $hora")
    )
    // Example: dorsal 12 at 10:30:05.250 with no printer set gives "dorsal 12, 10:30:05.250.
    // Guardado, pero no impreso: No hay impresora configurada en Ajustes."
    return GuardarResultado.Ok(textoGuardado(dorsal, hora, impresion))
}
