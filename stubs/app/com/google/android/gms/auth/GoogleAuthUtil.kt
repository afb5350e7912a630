// Stand-in for Google Play services' token source (com.google.android.gms.auth), a sign-in
// service that is not rebuilt here: the members that the served GoogleAccountCredential calls.
// The token is a plain value for the account; the Drive replacement in stubs/host takes it.
package com.google.android.gms.auth

import android.content.Context
import android.content.Intent

open class GoogleAuthException(message: String?) : Exception(message)

open class UserRecoverableAuthException(message: String?, val intent: Intent?) : GoogleAuthException(message)

class GooglePlayServicesAvailabilityException(val connectionStatusCode: Int, message: String?, intent: Intent?) :
    UserRecoverableAuthException(message, intent)

object GoogleAuthUtil {
    @JvmStatic
    fun getToken(context: Context, accountName: String?, scope: String): String {
        accountName ?: throw GoogleAuthException("No account selected")
        return "token-$accountName"
    }

    @JvmStatic
    fun clearToken(context: Context, token: String) = Unit
}
