package com.raltato.models

import android.util.Log
import com.raltato.utils.toList

import org.json.JSONObject

/**
 * This class represents the metadata about a project. It can be read from its JSON form.
 *
 * @property id The unique ID for the project.
 * @property name The conventional name of the project.
 * @property tags The associated user tags for the Project.
 * @property notes The notes which describe the Project.
 * @property photos Paths to photographs on the device associated with a project. There is no data
 *   validation to ensure paths are valid, so be cautious.
 * @property updatedAtUtc The UTC timestamp of the last time the project was updated.
 * @property isOnDrive Whether the project has been saved to Drive.
 * @property backupEnabled True if the user would like the device to keep a copy of the project on Drive.
 */
data class Metadata(
    val id: String,
    val name: String,
    val tags: List<String>,
    val notes: String,
    val photos: List<String>,
    val updatedAtUtc: String,
    val isOnDrive: Boolean,
    val isSyncInProgress: Boolean,
    val backupEnabled: Boolean,
    val projectLocation: ProjectLocation
) {
    companion object {
        /**
         * Returns null instead of throwing when the text is not a JSON object or a required key is
         * missing or of the wrong type. Only tags and photos are optional.
         */
        fun fromJson(jsonString: String): Metadata? {
            return try {
                val projectObject = JSONObject(jsonString)

                // getString coerces numbers to text, so an id of 42 parses as "42".
                val id = projectObject.getString("id")

                val name = projectObject.getString("name")

                // A malformed list falls back to an empty one instead of failing the whole parse
                val tags: List<String> = projectObject.toList("tags")

                val notes = projectObject.getString("notes")

                // Handled like tags: an absent key or a value that is not an array gives an empty
                // list.
                val photos: List<String> = projectObject.toList("photos")

                val updatedAtUtc = projectObject.getString("updatedAtUtc")

                // getBoolean also accepts the strings "true" and "false"; any other value fails
                // the whole parse.
                val isOnDrive = projectObject.getBoolean("isOnDrive")

                val isSyncInProgress = projectObject.getBoolean("isSyncInProgress")

                val backupEnabled = projectObject.getBoolean("backupEnabled")

                val projectLocationString = projectObject.getString("projectLocation")
                // An exception from ProjectLocation.fromJson is caught below and also yields null.
                val projectLocation = ProjectLocation.fromJson(projectLocationString)

                Metadata(
                    id,
                    name,
                    tags,
                    notes,
                    photos,
                    updatedAtUtc,
                    isOnDrive,
                    isSyncInProgress,
                    backupEnabled,
                    projectLocation
                )
            } catch (ex: Exception) {
                Log.e("Metadata","fromJson, reason: ${ex.message}")
                return null
            }
        }
    }
}
