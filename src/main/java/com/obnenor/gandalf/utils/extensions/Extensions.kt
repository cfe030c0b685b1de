/*
 * Small helpers that turn failures into empty or null results when reading the version name, an
 * asset file or a JSON string. Failures of the last two are logged.
 */
package com.obnenor.gandalf.utils.extensions

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.AssetManager
import com.obnenor.gandalf.utils.Logger
import com.google.gson.Gson
import java.io.IOException

fun Context.getVersionName(): String = try {
    // A null versionName and an unknown package both give "".
    packageManager.getPackageInfo(packageName, 0).versionName ?: ""
} catch (e: PackageManager.NameNotFoundException) {
    ""
}

fun AssetManager.loadStringFromFile(fileName: String): String? = try {
    open(fileName).bufferedReader().use { it.readText() }
} catch (e: IOException) {
    Logger.logError("Can't read asset $fileName", e)
    null
}

/**
 * Any exception, malformed JSON included, is logged and gives null.
 */
fun <T> Gson.parseJsonString(json: String, classOfT: Class<T>): T? = try {
    fromJson(json, classOfT)
} catch (e: Exception) {
    Logger.logError("Can't parse ${classOfT.simpleName} from json", e)
    null
}

fun getCurrentTimeIntervalMillis(): Double = System.currentTimeMillis().toDouble()
