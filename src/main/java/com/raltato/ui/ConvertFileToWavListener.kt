/*
 * Callback for a conversion outcome: nullable path and data, or an exception.
 */
package com.raltato.ui

interface ConvertFileToWavListener {
    fun onSuccess(convertedFilePath: String?, audioData: List<Int>?)

    fun onFailure(exception: Exception)
}
