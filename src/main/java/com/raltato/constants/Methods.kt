/*
 * Holds the string method identifiers that native code and the Dart side exchange over a Flutter
 * method channel, grouped by feature. The nested Arguments object pairs each private argument key
 * with a getter that reads that key from an incoming MethodCall. Handlers can therefore take both
 * the method name and its typed arguments from here instead of repeating raw strings, and the Dart
 * side has to use exactly these strings for a call or argument to match.
 */
package com.raltato.constants

import io.flutter.plugin.common.MethodCall

/**
 * Every value is a const String, so these names can serve directly as when branches compared
 * against MethodCall.method.
 */
object Methods {

    // recording
    const val START_RECORDING = "startRecording"
    const val STOP_RECORDING = "stopRecording"
    const val CHECK_REC_AND_STORAGE_PERM = "checkRecAndStoragePerm"
    const val GET_FILE_PATH_FOR_RECORDING = "getFilePath"
    const val STOP = "stop"
    const val DELETE_RECORD_FILE = "deleteFile"

    // playing
    const val START_PLAYING = "startPlaying"
    const val STOP_PLAYING = "stopPlaying"
    const val GET_PLAYER_STATE = "getPlayerState"

    // saving & loading
    const val GET_DRIVE_PROJECTS_METADATA = "getDriveProjectsMetadata"
    const val SAVE_PROJECT = "saveProject"
    const val LOAD_PROJECT_TO_EDIT = "loadProjectToEdit"
    const val DELETE_DRIVE_PROJECT = "deleteDriveProject"
    const val CLEAR_PROJECT = "clearProject"
    const val CANCEL_RX = "cancelRx"
    const val DELETE_EXTERNAL_AUDIO_FILE = "deleteExternalAudioFile"
    const val CONVERT_WAV_TO_MP3 = "convertWavToMp3"

    // latency calibration
    const val PERFORM_CALIBRATION = "performCalibration"
    const val UPDATE_LATENCY = "updateLatency"

    // permissions & drive
    const val CHECK_RECORDING_PERMISSIONS = "checkRecordingPermissions"
    const val CHECK_LOCATION_PERMISSION = "checkLocationPermission"
    const val CHECK_STORAGE_PERMISSIONS = "checkStoragePermissionsRequest"
    const val VALIDATE_DRIVE_CONNECTION = "validateDriveConnection"
    const val IS_DRIVE_CONNECTED = "isDriveConnected"
    const val REQUEST_DRIVE_CONNECTION = "requestDriveConnection"
    const val REQUEST_DRIVE_LOGOUT = "requestDriveLogout"
    const val UPDATE_DRIVE_PROJECTS = "updateDriveProjects"
    const val UPDATE_DEVICE_PROJECTS = "updateDeviceProjects"

    // waveform
    const val GET_WAVEFORM_DATA = "getWaveformData"

    // mixer
    const val LOAD_AUDIO_FILE = "loadAudioFile"
    const val MUTE_TRACK = "muteTrack"
    const val GET_AUDIO_DURATION = "getAudioDuration"

    // audio library
    const val FILE_HOOK_FOR_LIBRARY_IMPORT = "fileHook"

    const val LOG_FB_EVENT = "logFbEvent"

    /**
     * Each key is private, so an argument can only be read through its getter. Each getter returns
     * null when the call carries no value under that key.
     */
    object Arguments {
        private const val URL = "url"
        fun getUrl(call: MethodCall): String? = call.argument<String>(URL)

        private const val EDIT_PROJECT = "editProject"
        /**
         * A null result means the key was absent, which is different from an explicit false.
         */
        fun getEditProject(call: MethodCall): Boolean? = call.argument<Boolean>(EDIT_PROJECT)

        private const val PROJECT_ID = "projectId"
        fun getProjectId(call: MethodCall): String? = call.argument<String>(PROJECT_ID)
        private const val FILE_NAME = "fileName"
        fun getFileName(call: MethodCall): String? = call.argument<String>(FILE_NAME)
        private const val METADATA = "metadata"
        fun getMetadataJson(call: MethodCall): String? = call.argument<String>(METADATA)
        private const val PATH = "path"
        fun getPath(call: MethodCall): String? = call.argument<String>(PATH)
        private const val PROJECT_NAME = "projectName"
        fun getProjectName(call: MethodCall): String? = call.argument<String>(PROJECT_NAME)
        private const val LATENCY_VALUE = "latencyValue"
        fun getLatencyValue(call: MethodCall): Int? = call.argument<Int>(LATENCY_VALUE)
        private const val VIEW_HEIGHT = "viewHeight"
        fun getViewHeight(call: MethodCall): Int? = call.argument<Int>(VIEW_HEIGHT)
        private const val TRACK_ID = "trackId"
        fun getTrackId(call: MethodCall): Int? = call.argument<Int>(TRACK_ID)
        private const val RECORDED_TRACK_IDS = "recordedTrackIds"
        /**
         * The element type is erased at runtime, so the Int elements are not checked when the list
         * is read. A mismatch only shows up when an element is used.
         */
        fun getRecordedTrackIds(call: MethodCall): ArrayList<Int>? = call.argument<ArrayList<Int>>(RECORDED_TRACK_IDS)
        private const val MUTED_TRACK_LIST = "mutedTrackList"
        fun getMutedTrackList(call: MethodCall): ArrayList<Int>? = call.argument<ArrayList<Int>>(MUTED_TRACK_LIST)
        private const val CURSOR_POSITION = "cursorPosition"
        /**
         * Read as Double, so the sender has to pass a floating-point value. The standard codec
         * delivers a Dart int as Integer or Long, not as Double.
         */
        fun getCursorPosition(call: MethodCall): Double? = call.argument<Double>(CURSOR_POSITION)
        private const val IS_MUTED = "isMuted"
        fun isTrackMuted(call: MethodCall): Boolean? = call.argument<Boolean>(IS_MUTED)
        private const val PATH_TO_FILE = "pathToFile"
        fun getPathToFile(call: MethodCall): String? = call.argument<String>(PATH_TO_FILE)
        private const val TRACK_HEIGHT = "trackHeight"
        fun getTrackHeight(call: MethodCall): Int? = call.argument<Int>(TRACK_HEIGHT)
        private const val UPDATE_PROJECTS = "updateProjects"
        fun getUpdateProjects(call: MethodCall): ArrayList<String>? = call.argument<ArrayList<String>>(UPDATE_PROJECTS)
        private const val FB_EVENT = "fbEvent"
        fun getFbEvent(call: MethodCall): String? = call.argument<String>(FB_EVENT)
        private const val PHOTOS = "photos"
        /**
         * Declared as List rather than ArrayList, but read the same way as the list getters above.
         */
        fun getProjectPhotos(call: MethodCall): List<String>? = call.argument<List<String>>(PHOTOS)
    }
}
