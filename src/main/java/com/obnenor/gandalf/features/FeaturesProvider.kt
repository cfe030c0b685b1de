/*
 * Resolves typed feature values by key by checking the features map first, then defaultFeatures,
 * and finally logging an error and returning a fallback such as false, an empty string, zero or
 * null. Assigning either map emits Unit on a BehaviorSubject returned by observeUpdate, so
 * subscribers learn of changes. Late subscribers get the latest event once any assignment has
 * happened.
 */
package com.obnenor.gandalf.features

import com.obnenor.gandalf.utils.Logger
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

class FeaturesProvider : Features {

    internal var features: StringKeyedDynamicValues? = null
        set(value) {
            field = value
            // Fires on every assignment, including null, even when the value is unchanged.
            updateEventSubject.onNext(Unit)
        }

    internal var defaultFeatures: StringKeyedDynamicValues? = null
        set(value) {
            field = value
            updateEventSubject.onNext(Unit)
        }

    private val updateEventSubject = BehaviorSubject.create<Unit>()

    override fun observeUpdate(): Observable<Unit> = updateEventSubject


    override fun getAllFeatures() = features.orEmpty()

    override fun getAllDefaultFeatures() = defaultFeatures.orEmpty()


    /**
     * A value of the wrong type counts as missing: a String "true" in features falls through to
     * defaultFeatures.
     */
    override fun getBoolean(key: String) =
        features?.get(key) as? Boolean
            ?: defaultFeatures?.get(key) as? Boolean
            ?: run { logValueNotFoundError(key, "Boolean"); false }

    override fun getString(key: String) =
        features?.get(key) as? String
            ?: defaultFeatures?.get(key) as? String
            ?: run { logValueNotFoundError(key, "String"); "" }

    /**
     * Any Number is accepted, so 3.7 stored under the key yields 3 after toLong truncation.
     */
    override fun getLong(key: String) =
        (features?.get(key) as? Number)?.toLong()
            ?: (defaultFeatures?.get(key) as? Number)?.toLong()
            ?: run { logValueNotFoundError(key, "Long"); 0L }

    override fun getDouble(key: String) =
        (features?.get(key) as? Number)?.toDouble()
            ?: (defaultFeatures?.get(key) as? Number)?.toDouble()
            ?: run { logValueNotFoundError(key, "Double"); 0.0 }

    override fun getCustom(key: String) =
        features?.get(key) as? StringKeyedDynamicValues
            ?: defaultFeatures?.get(key) as? StringKeyedDynamicValues
            ?: run { logValueNotFoundError(key, "Custom"); emptyMap() }

    /**
     * When parsing the features entry yields null, the defaults entry is tried too.
     */
    override fun <T> getCustomObject(key: String, objectClass: Class<T>) =
        (features?.get(key) as? StringKeyedDynamicValues)?.let { parsedObject(it, objectClass) }
            ?: (defaultFeatures?.get(key) as? StringKeyedDynamicValues)?.let { parsedObject(it, objectClass) }
            ?: run { logValueNotFoundError(key, objectClass.name); null }

    private fun logValueNotFoundError(key: String, type: String) {
        Logger.logError("No value of type '$type' was found by key '$key'.")
    }
}
