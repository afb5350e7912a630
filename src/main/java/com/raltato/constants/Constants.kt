/*
 * Top-level compile-time constants shared across the package: audio format and timing values, file
 * names and suffixes, a channel name, latency limits, analytics event names, and error codes with
 * their descriptions.
 */
package com.raltato.constants

/**
 * Size in bytes of a canonical WAV header, which comes before the PCM sample data.
 */
const val WAVE_HEADER_LENGTH: Long = 44

/**
 * 882 equals DEFAULT_SAMPLE_RATE divided by LINES_IN_SECOND_NUMBER (44100 / 50), so it is the
 * number of samples per line at that rate.
 */
const val SAMPLES_UPDATE: Int = 882
const val LINES_IN_SECOND_NUMBER: Int = 50
const val DEFAULT_SAMPLE_RATE: Int = 44100

const val TMP_RECORD_FILE_SUFFIX: String = ".pcm"
const val EXTERNAL_AUDIO_FILE_NAME: String = "2.pcm.wav"
const val PROJECT_METADATA_FILE_NAME: String = "metadata.json"
const val EXPORTED_AUDIO_FILE_SUFFIX: String = ".wav"

/**
 * 240 * 1000 = 240000 milliseconds, which is four minutes.
 */
const val MAX_AUDIO_DURATION_IN_MILLIS: Int = 240 * 1000
const val APP_PROJECT_DIRECTORY_NAME: String = "Topline Projects"

const val CHANNEL: String = "abbeyroad/channel"

const val EXTERNAL_AUDIO_TRACK: Int = 3

const val MAX_LATENCY_INPUT_VALUE: Int = 400
/**
 * Stored as a String, while MAX_LATENCY_INPUT_VALUE is an Int.
 */
const val DEFAULT_LATENCY: String = "40"

const val LATENCY_SHARED_PREFS: String = "SHARED_PREFS_CALIBRATION"

const val FB_EVENT_SAVE_PROJECT: String = "Project Saved (Android)"
const val FB_EVENT_CREATE_PROJECT: String = "Project Created (Android)"
const val FB_EVENT_EXPORT_PROJECT: String = "Project Exported (Android)"

const val ACTION_DISMISSED: String = "ACTION_DISMISSED"
const val ACTION_DISMISSED_DESCRIPTION: String = "Nothing selected"

const val INVALID_FILE = "INVALID_FILE"
const val INVALID_FILE_SOURCE = "INVALID_FILE_SOURCE"
const val INVALID_FILE_DESCRIPTION = "Audio file invalid"
const val INVALID_FILE_SOURCE_DESCRIPTION = "File source invalid"
