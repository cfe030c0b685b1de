/*
 * Supplies a per-install client id that is kept in GeneralStorage.
 */
package com.obnenor.gandalf.utils

import com.obnenor.gandalf.core.GeneralStorage
import java.util.UUID

/**
 * A random id made on first use and kept, so every client on one app install shares it.
 */
class ClientIdProvider(private val storage: GeneralStorage) {
    /**
     * The first read makes and stores a random UUID string, and later reads return the stored one.
     */
    val clientId: String
        get() = storage.clientId ?: UUID.randomUUID().toString().also { storage.clientId = it }
}
