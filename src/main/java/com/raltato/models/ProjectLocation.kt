/*
 * Parses a location from JSON and never returns null: any failure gives an unavailable location at
 * 0.0, 0.0.
 */
package com.raltato.models

import android.util.Log
import org.json.JSONObject

data class ProjectLocation(
    val available: Boolean,
    val latitude: Double,
    val longitude: Double
) {
    companion object {
        fun fromJson(jsonString: String): ProjectLocation {
            try {
                val jsonObject = JSONObject(jsonString)
                val available = jsonObject.getBoolean("available")
                val latitude = jsonObject.getDouble("latitude")
                val longitude = jsonObject.getDouble("longitude")
                return ProjectLocation(available, latitude, longitude)
            } catch (e: Exception) {
                Log.e("Metadata", "fromJson, reason: ${e.message}")
                // The false flag is the only sign of this fallback, since 0.0, 0.0 is also a valid
                // coordinate.
                return ProjectLocation(false, 0.0, 0.0)
            }
        }
    }
}
