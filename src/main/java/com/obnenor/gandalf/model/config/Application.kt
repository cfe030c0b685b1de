/*
 * Describes the host app: its package name, its current version name ("" when it can't be read)
 * and the version seen on the first start. That version is written to GeneralStorage once and read
 * back on every later construction.
 */
package com.obnenor.gandalf.model.config

import android.content.Context
import com.obnenor.gandalf.core.GeneralStorage
import com.obnenor.gandalf.utils.extensions.getVersionName

class Application(context: Context, generalStorage: GeneralStorage, val name: String) {

    val packageName: String = context.packageName

    val version: String = context.getVersionName()

    /**
     * The version seen on the first start, kept from then on.
     */
    val firstInstalledVersion: String =
        generalStorage.firstInstalledVersion ?: version.also { generalStorage.firstInstalledVersion = it }
}
