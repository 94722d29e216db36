/*
 * Shared set-up for the UI tests. ApiStub runs a local HTTP server process once per JVM. AppTest
 * grants Bluetooth permission, optionally saves settings, registers a bonded device and launches
 * MainActivity. It also offers text-based helpers for finding, clicking and typing into Compose
 * nodes, and for reading what was sent to the printer socket.
 */
package com.example.p1registro

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import java.util.UUID

/** The API stand-in (stubs/api_server.py), started once on a free port. */
object ApiStub {
    /**
     * The script gets port 0 and must print its chosen port as its first stdout line; readLine
     * blocks until it does, and that port becomes the URL.
     */
    val url: String by lazy {
        val server = ProcessBuilder("python3", "stubs/api_server.py", "0")
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        // The hook destroys the server process when the JVM exits, so it does not outlive the test
        // run.
        Runtime.getRuntime().addShutdownHook(Thread { server.destroy() })
        "http://127.0.0.1:${server.inputStream.bufferedReader().readLine()}/"
    }
}

/** Starts MainActivity with its settings pointed at the stand-in and a bonded printer PRN-1. */
@RunWith(AndroidJUnit4::class)
abstract class AppTest {
    /**
     * The empty rule launches nothing, because the activity is started by ActivityScenario in
     * start().
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    val app: Application = ApplicationProvider.getApplicationContext()
    lateinit var printer: BluetoothDevice

    /**
     * Permission, settings and bonding are set before launch so MainActivity sees them from its
     * first frame. settings = false keeps whatever an earlier start saved. The wait for "Doblador
     * Offline" gets past the splash.
     */
    fun start(settings: Boolean = true): ActivityScenario<MainActivity> {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        if (settings) Ajustes.guardar(app, ApiStub.url, "PRN-1")
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        printer = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(printer).setName("PRN-1")
        shadowOf(adapter).setBondedDevices(setOf(printer))
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        waitFor("Doblador Offline")
        return scenario
    }

    /** Waits for the printer's next output and returns it; the next print gets a new socket. */
    fun impreso(): String {
        val socket = printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        val sink = shadowOf(socket).outputStreamSink
        // The wait lasts up to 10 s and needs at least one byte. Only the bytes available at that
        // moment are read, so later writes are not included.
        compose.waitUntil(10_000) { sink.available() > 0 }
        val bytes = ByteArray(sink.available()).also { sink.read(it) }
        ShadowBluetoothDevice.reset()
        return String(bytes)
    }

    /**
     * Returns false instead of throwing when nothing matches, and matches substrings.
     */
    fun has(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    fun waitFor(text: String) = compose.waitUntil(10_000) { has(text) }
    /**
     * onNodeWithText fails unless exactly one node has this exact text.
     */
    fun click(text: String) = compose.onNodeWithText(text).performClick()
    /**
     * The field is found by its label plus a set-text action, and its whole content is replaced.
     */
    fun type(label: String, text: String) =
        compose.onNode(hasText(label) and hasSetTextAction()).performTextReplacement(text)
    /**
     * Assumes the screen has a single editable field; text is appended to it.
     */
    fun typeCode(code: String) = compose.onNode(hasSetTextAction()).performTextInput(code)
}
