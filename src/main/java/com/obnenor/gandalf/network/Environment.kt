/*
 * Lists the two server base URLs that NetworkClient uses when the gandalf.url property is unset.
 */
package com.obnenor.gandalf.network

/**
 * The server's base URL for each environment. The real hosts are not known here: these names never
 * resolve, and the system property gandalf.url points a run at a server of its own.
 */
enum class Environment(val url: String) {
    PROD("https://api.gandalf.invalid/"),
    STAGE("https://stage.api.gandalf.invalid/")
}
