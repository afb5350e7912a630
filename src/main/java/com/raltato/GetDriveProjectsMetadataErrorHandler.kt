/*
 * Logs errors from getDriveProjectsMetadata and otherwise swallows them.
 */
package com.raltato

import android.util.Log

class GetDriveProjectsMetadataErrorHandler : (Throwable) -> Unit {
  override fun invoke(error: Throwable) {
    Log.e("FlutterCallFactory", "getDriveProjectsMetadata, error: ${error.message}")
  }
}
