/*
 * Distinct integer request codes, one for each kind of request.
 */
package com.raltato.constants

object Requests {

    const val DRIVE_CONNECTION = 4
    const val HOOK = 3
    const val AUDIO_PICKER = 2
}
