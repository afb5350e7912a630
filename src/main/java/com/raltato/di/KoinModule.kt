/*
 * Declares a Koin module that provides one shared FilePickerUtils and one shared FlutterResults.
 */
package com.raltato.di

import android.content.Context
import com.raltato.models.FlutterResults
import com.raltato.utils.FilePickerUtils
import org.koin.dsl.module.module

val koinModule = module {
    // Takes its Context from Koin, so a Context definition must also be loaded.
    single { FilePickerUtils(get<Context>()) }
    single { FlutterResults() }
}
