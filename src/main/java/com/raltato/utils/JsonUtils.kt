/*
 * Reads a named JSON array into a list of only its T-typed elements, so [1, "a"] with T = String
 * gives ["a"]; a missing key or any logged exception gives an empty list.
 */
package com.raltato.utils

import android.util.Log
import org.json.JSONObject

inline fun <reified T> JSONObject.toList(name: String): List<T> {
    try {
        if (this.has(name)) {
            val jsonArr = this.getJSONArray(name)
            val arr = mutableListOf<T>()
            for (i in 0 until jsonArr.length()) {
                val item = jsonArr.get(i)
                if (item is T) {
                    arr.add(item)
                }
            }
            return arr
        }
    } catch (ex: Exception) {
        Log.e("JsonUtils", "JSONObject.toList", ex)
    }
    return emptyList()
}
