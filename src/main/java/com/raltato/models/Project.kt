/*
 * Builds a Project from a JSON string whose "record" and "metadata" values are JSON text, parsed
 * again by Record.fromJson and Metadata.fromJson. A missing or mistyped required field throws
 * inside the try block, so the whole project becomes null and the reason is logged.
 */
package com.raltato.models

import android.util.Log
import com.raltato.utils.toList
import org.json.JSONObject

data class Project(
    val record: Record?,
    val name: String,
    val path: String,
    val tags: List<String>,
    val availableOnDevice: Boolean,
    val availableOnDrive: Boolean,
    val syncInProgress: Boolean,
    val metadata: Metadata?
) {
    companion object {
        fun fromJson(jsonString: String): Project? {
            try {
                val jsonObject = JSONObject(jsonString)
                // If the nested record text fails to parse, Record.fromJson logs and returns null,
                // so the project still builds with a null record.
                val record = Record.fromJson(jsonObject.getString("record"))
                val name = jsonObject.getString("name")
                val path = jsonObject.getString("path")
                // Keeps only the string entries of the optional "tags" array. If "tags" is not an
                // array, the project gets an empty list instead of being rejected.
                val tags: List<String> = jsonObject.toList("tags")
                // getBoolean throws when a flag is absent, which rejects the project.
                val availableOnDevice = jsonObject.getBoolean("availableOnDevice")
                val availableOnDrive = jsonObject.getBoolean("availableOnDrive")
                val syncInProgress = jsonObject.getBoolean("syncInProgress")
                val metadata = Metadata.fromJson(jsonObject.getString("metadata"))
                return Project(
                    record,
                    name,
                    path,
                    tags,
                    availableOnDevice,
                    availableOnDrive,
                    syncInProgress,
                    metadata
                )
            } catch (e: Exception) {
                // Every exception ends here, including a malformed outer string, so callers must
                // handle null.
                Log.e("Project", "fromJson, reason: ${e.message}")
                return null
            }
        }
    }
}
