package com.raltato.models

import android.util.Log
import com.raltato.utils.toList
import org.json.JSONObject

data class Record(
    val title: String,
    val path: String,
    val tags: List<String>
) {
    companion object {
        /**
         * Returns null when the text is not JSON or lacks "title" or "path". Tags are optional.
         */
        fun fromJson(jsonString: String): Record? {
            try {
                val jsonObject = JSONObject(jsonString)
                val title = jsonObject.getString("title")
                val path = jsonObject.getString("path")
                // Keeps only the string entries of the optional "tags" array: numbers, nulls and
                // nested values are skipped. If "tags" is not an array, the record gets an empty
                // list rather than being null.
                val tags: List<String> = jsonObject.toList("tags")
                return Record(title, path, tags)
            } catch (e: Exception) {
                Log.e("Record", "fromJson, reason: ${e.message}")
                return null
            }
        }
    }
}
