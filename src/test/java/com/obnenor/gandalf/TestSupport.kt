package com.obnenor.gandalf

import android.app.Application
import android.os.Looper
import com.obnenor.gandalf.network.NetworkClient
import stubs.GandalfServer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files

val app: Application get() = RuntimeEnvironment.getApplication()

const val DEFAULT_CONFIG = "default_config.json"

/**
 * Runs the main looper until condition holds, while the io scheduler does its work; fails after 5 s.
 */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "condition not met in time" }
        Thread.sleep(20)
    }
}

/**
 * The stub server on a free port, answering campaigns with configJson; gandalf.url points at it.
 */
fun startServer(configJson: String): GandalfServer {
    val file = Files.createTempFile("config", ".json")
    file.toFile().writeText(configJson)
    return GandalfServer(0, file).also { System.setProperty(NetworkClient.URL_PROPERTY, it.url()) }
}

fun bundledConfig(): String = File("src/test/assets/$DEFAULT_CONFIG").readText()
