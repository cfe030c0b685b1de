/*
 * Writes debug and error lines to the Android log under one tag, all behind one switch.
 */
package com.obnenor.gandalf.utils

import android.util.Log

object Logger {
    private const val TAG = "[Gandalf]"

    /**
     * On until setEnabled(false) is called, and the flag is shared by every caller.
     */
    private var isEnabled = true

    fun setEnabled(enabled: Boolean) {
        isEnabled = enabled
    }

    fun log(message: String) {
        if (isEnabled) Log.d(TAG, message)
    }

    fun logError(message: String, throwable: Throwable? = null) {
        if (isEnabled) Log.e(TAG, message, throwable)
    }
}
