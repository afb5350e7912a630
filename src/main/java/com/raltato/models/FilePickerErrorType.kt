package com.raltato.models

/** Enum which contains the different error types that can occur while picking local files. */
enum class FilePickerErrorType {
    ACTION_DISMISSED, INVALID_SOURCE, INVALID_AUDIO
}
