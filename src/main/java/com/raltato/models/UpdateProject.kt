/*
 * Parses an update holding a project and metadata, each stored as JSON text under its own key and
 * parsed separately.
 */
package com.raltato.models

import android.util.Log
import org.json.JSONObject

data class UpdateProject(
    val project: Project?,
    val metadata: Metadata?
) {
    companion object {
        fun fromJson(jsonString: String): UpdateProject? {
            try {
                val jsonObject = JSONObject(jsonString)
                // A project that fails its own parse becomes null instead of rejecting the update;
                // a missing key still rejects it.
                val project = Project.fromJson(jsonObject.getString("project"))
                val metadata = Metadata.fromJson(jsonObject.getString("metadata"))
                return UpdateProject(project, metadata)
            } catch (e: Exception) {
                Log.e("UpdateProject", "fromJson, reason: ${e.message}")
                return null
            }
        }
    }
}
