/*
 * Keeps the MethodChannel.Result callbacks of calls from Flutter that native code answers later,
 * one nullable slot per kind of call. Each slot starts null, and assigning one again overwrites
 * any result still waiting in it.
 */
package com.raltato.models

import io.flutter.plugin.common.MethodChannel

import java.util.HashMap

/**
 * This class holds several MethodChannel.Result objects which are the callbacks for the coordinating
 * communication between native Android and Flutter.
 */
class FlutterResults {
    var locationPermission: MethodChannel.Result? = null
    var recordingPermission: MethodChannel.Result? = null
    var storagePermission: MethodChannel.Result? = null
    var recordingAndStoragePermission: MethodChannel.Result? = null
    var deleteRecordFile: MethodChannel.Result? = null
    /**
     * Unlike the single slots, this map keys pending duration results by a String, so several can
     * wait at once; it starts empty rather than null.
     */
    var getAudioDuration = HashMap<String, MethodChannel.Result>()
    var getFilePathForRecording: MethodChannel.Result? = null
    var saveProject: MethodChannel.Result? = null
    var getFileHookForLibraryImports: MethodChannel.Result? = null
    var getWaveformData: MethodChannel.Result? = null
    var updateDeviceProjects: MethodChannel.Result? = null
    var convertWavToMp3: MethodChannel.Result? = null
    var calibration: MethodChannel.Result? = null
    var getDriveProjectsMetadata: MethodChannel.Result? = null
    var updateDriveProjects: MethodChannel.Result? = null
    var deleteDriveProject: MethodChannel.Result? = null
    var loadProjectToEdit: MethodChannel.Result? = null
    var requestDriveLogout: MethodChannel.Result? = null
    var isDriveConnected: MethodChannel.Result? = null
    var validateDriveConnection: MethodChannel.Result? = null
}
