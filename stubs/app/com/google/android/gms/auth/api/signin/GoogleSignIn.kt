// Stand-in for Google sign-in (com.google.android.gms.auth.api.signin), a sign-in service that is
// not rebuilt here. The sign-in screen is whatever answers the client's signInIntent: it hands the
// chosen account's name back in the result Intent (AccountManager.KEY_ACCOUNT_NAME). That account
// is remembered as the last signed-in one until signOut.
package com.google.android.gms.auth.api.signin

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Task

class GoogleSignInAccount(val account: Account?)

class GoogleSignInOptions private constructor(val scopes: List<Scope>, val email: Boolean) {
    class Builder(options: GoogleSignInOptions) {
        private val scopes = options.scopes.toMutableList()
        private var email = options.email

        fun requestScopes(scope: Scope, vararg scopes: Scope) = apply { this.scopes += scope; this.scopes += scopes }

        fun requestEmail() = apply { email = true }

        fun build() = GoogleSignInOptions(scopes, email)
    }

    companion object {
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions(emptyList(), false)
    }
}

class GoogleSignInClient internal constructor(private val context: Context) {
    val signInIntent: Intent
        get() = Intent(GoogleSignIn.ACTION_SIGN_IN).setPackage(context.packageName)

    fun signOut(): Task<Void?> {
        GoogleSignIn.store(context).edit().remove(AccountManager.KEY_ACCOUNT_NAME).apply()
        return Task.forResult(null)
    }
}

object GoogleSignIn {
    const val ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN"
    private const val ACCOUNT_TYPE = "com.google"

    /** The application whose sign-in screen was last opened: the one that remembers the account. */
    private var signInContext: Context? = null

    internal fun store(context: Context) =
        context.getSharedPreferences("google_sign_in", Context.MODE_PRIVATE)

    @JvmStatic
    fun getClient(context: Context, options: GoogleSignInOptions): GoogleSignInClient {
        signInContext = context.applicationContext
        return GoogleSignInClient(context.applicationContext)
    }

    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val name = data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
            ?: return Task.forException(IllegalStateException("Sign-in was cancelled"))
        signInContext?.let { store(it).edit().putString(AccountManager.KEY_ACCOUNT_NAME, name).apply() }
        return Task.forResult(GoogleSignInAccount(Account(name, ACCOUNT_TYPE)))
    }

    @JvmStatic
    fun getLastSignedInAccount(context: Context): GoogleSignInAccount? =
        store(context).getString(AccountManager.KEY_ACCOUNT_NAME, null)?.let {
            GoogleSignInAccount(Account(it, ACCOUNT_TYPE))
        }
}
