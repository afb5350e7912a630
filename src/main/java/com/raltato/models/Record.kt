package com.raltato.models

import android.util.Log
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
                // Keeps only the string entries of the optional "tags" array
                val tags: List<String> = try {
                    if (jsonObject.has("tags")) {
                        val jsonArray = jsonObject.getJSONArray("tags")
                        val list = ArrayList<String>()
                        for (i in 0 until jsonArray.length()) {
                            // Numbers, nulls and nested values in the array are skipped rather
                            // than turned into text.
                            val item = jsonArray.get(i)
                            if (item is String) {
                                list.add(item)
                            }
                        }
                        list
                    } else {
                        emptyList()
                    }
                } catch (e: Exception) {
                    // If "tags" is not an array, the record gets an empty list rather than being
                    // null.
                    Log.e("JsonUtils", "JSONObject.toList", e)
                    emptyList()
                }
                return Record(title, path, tags)
            } catch (e: Exception) {
                Log.e("Record", "fromJson, reason: ${e.message}")
                return null
            }
        }
    }
}
