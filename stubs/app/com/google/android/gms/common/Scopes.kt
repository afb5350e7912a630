// Stand-in for Google Play services (com.google.android.gms.common.Scopes), a sign-in service that
// is not rebuilt here.
package com.google.android.gms.common

object Scopes {
    const val DRIVE_FILE = "https://www.googleapis.com/auth/drive.file"
}
