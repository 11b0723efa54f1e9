package com.solmedex.app

import org.json.JSONArray
import org.json.JSONObject

/**
 * An explicit JSON null yields "" rather than the text "null".
 */
fun JSONObject.string(key: String): String = if (isNull(key)) "" else optString(key)

/**
 * A null array gives an empty list.
 */
fun JSONArray?.strings(): List<String> =
    this?.let { array -> (0 until array.length()).map { index -> array.optString(index) } }.orEmpty()
