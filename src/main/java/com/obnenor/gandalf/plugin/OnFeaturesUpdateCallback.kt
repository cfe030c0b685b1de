/*
 * Lets the Unity side learn that the features changed; onUpdate carries no data.
 */
package com.obnenor.gandalf.plugin

/**
 * Implemented on the Unity side; called when the features change.
 */
interface OnFeaturesUpdateCallback {
    fun onUpdate()
}
