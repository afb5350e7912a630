// Stand-in for Google Play services (com.google.android.gms.common.api.Scope), a sign-in service
// that is not rebuilt here.
package com.google.android.gms.common.api

data class Scope(val scopeUri: String)
