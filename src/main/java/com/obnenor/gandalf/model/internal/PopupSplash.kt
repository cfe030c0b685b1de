/*
 * Data subtype of Splashscreen carrying a time, a timeout and a forced flag.
 */
package com.obnenor.gandalf.model.internal

internal data class PopupSplash(
    val time: Double,
    val timeout: Double,
    val isForced: Boolean
) : Splashscreen()
