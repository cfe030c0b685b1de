/*
 * Shared helpers for the Robolectric tests: the application under test, the bundled config asset
 * name, a polling wait, a local GandalfServer and access to logged errors.
 */
package com.obnenor.gandalf

import android.app.Application
import android.os.Looper
import com.obnenor.gandalf.network.NetworkClient
import stubs.GandalfServer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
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
        // Each pass runs whatever was posted to the main looper; without this, main-thread results
        // would never arrive and the condition would time out.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "condition not met in time" }
        Thread.sleep(20)
    }
}

/**
 * What the stub server answers campaigns with; it reads the file on every request.
 */
val serverConfig: File = Files.createTempFile("config", ".json").toFile()

/**
 * The stub server on a free port, answering campaigns with configJson; gandalf.url points at it.
 */
fun startServer(configJson: String = bundledConfig()): GandalfServer {
    serverConfig.writeText(configJson)
    // Port 0 lets the system choose a free port; the property makes NetworkClient use this server.
    return GandalfServer(0, serverConfig.toPath()).also { System.setProperty(NetworkClient.URL_PROPERTY, it.url()) }
}

fun loggedErrors(prefix: String) = ShadowLog.getLogsForTag("[Gandalf]").map { it.msg }.filter { it.startsWith(prefix) }

/**
 * Resolved against the working directory, so the tests must run from the module root.
 */
fun bundledConfig(): String = File("src/test/assets/$DEFAULT_CONFIG").readText()
