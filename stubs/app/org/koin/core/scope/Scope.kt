// Stand-in for Koin 1.0 (org.koin.core.scope.Scope); every instance here lives in the root scope.
package org.koin.core.scope

class Scope(val id: String)
