/*
 * Hosts the Flutter screen and connects its method channel to native work. onCreate registers
 * plugins, opens the channel named CHANNEL and sends every incoming call to a FlutterCallFactory
 * built with this activity's listener. When native work finishes, the listener finds the pending
 * MethodChannel.Result kept in the injected FlutterResults. It completes that result on the UI
 * thread with a value, or for file picks with a mapped error. Picker and Drive activity results
 * are passed back into the factory, and the shared CompositeDisposable is cleared on cancel and on
 * destroy.
 */
package com.raltato.ui

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import com.raltato.FlutterCallFactory
import com.raltato.constants.ACTION_DISMISSED
import com.raltato.constants.ACTION_DISMISSED_DESCRIPTION
import com.raltato.constants.CHANNEL
import com.raltato.constants.INVALID_FILE
import com.raltato.constants.INVALID_FILE_DESCRIPTION
import com.raltato.constants.INVALID_FILE_SOURCE
import com.raltato.constants.INVALID_FILE_SOURCE_DESCRIPTION
import com.raltato.constants.Requests
import com.raltato.models.FilePickerErrorType
import com.raltato.models.FlutterResults
import com.facebook.appevents.AppEventsLogger
import io.flutter.app.FlutterActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import io.reactivex.disposables.CompositeDisposable
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class MainActivity : FlutterActivity(), KoinComponent {

    /**
     * Shared with the factory. clear() cancels its current subscriptions but leaves it usable for
     * later ones, so cancelling does not stop future work from being tracked.
     */
    private val disposable = CompositeDisposable()
    /**
     * Assigned only in onCreate. onActivityResult and onDestroy read it without a check, so they
     * rely on onCreate having run first.
     */
    private lateinit var flutterCallFactory: FlutterCallFactory
    private lateinit var fbLogger: AppEventsLogger
    /**
     * Resolved lazily by Koin on first use. It holds the pending replies the listener completes.
     */
    private val flutterResults: FlutterResults by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = Color.parseColor("#E6E81D1D")
        GeneratedPluginRegistrant.registerWith(this)
        val channel = MethodChannel(flutterView, CHANNEL)
        // The factory is created before the call handler is set, so the handler lambda never reads
        // the lateinit field before it is assigned.
        flutterCallFactory = FlutterCallFactory(this, channel, disposable, getFlutterCallFactoryListener())
        channel.setMethodCallHandler { call: MethodCall, result: MethodChannel.Result ->
            flutterCallFactory.handleCall(this, call, result)
        }
        fbLogger = AppEventsLogger.newLogger(this)
    }

    /**
     * Turns each picker failure into a channel error code and description, sending no details. A
     * null result means Flutter has no pending call, so nothing is sent.
     */
    internal fun returnFilePickerError(
        result: MethodChannel.Result?,
        errorType: FilePickerErrorType) {
        when (errorType) {
            FilePickerErrorType.ACTION_DISMISSED -> result?.error(ACTION_DISMISSED, ACTION_DISMISSED_DESCRIPTION, null)
            FilePickerErrorType.INVALID_AUDIO -> result?.error(INVALID_FILE, INVALID_FILE_DESCRIPTION, null)
            FilePickerErrorType.INVALID_SOURCE -> result?.error(INVALID_FILE_SOURCE, INVALID_FILE_SOURCE_DESCRIPTION, null)
        }
    }

    /**
     * Every callback is wrapped in uiThread because a MethodChannel.Result must be answered on the
     * main thread, while the factory may call back from other threads. Each callback uses a safe
     * call on its stored result, so an absent pending call is silently skipped.
     */
    private fun getFlutterCallFactoryListener(): FlutterCallFactory.Listener {
        return object : FlutterCallFactory.Listener {
            override fun logFbEvent(eventName: String) = uiThread {
                fbLogger.logEvent(eventName)
            }

            override fun cancelRx() = uiThread {
                clearRxDisposable()
            }

            override fun getFilePathForRecording(
                audioData: List<Int>?,
                error: FilePickerErrorType?
            ) = uiThread {
                // Data takes priority over error. If both are null, no reply is sent and the
                // Flutter call stays pending.
                if (audioData != null) {
                    flutterResults.getFilePathForRecording?.success(audioData)
                } else if (error != null) {
                    returnFilePickerError(flutterResults.getFilePathForRecording, error)
                }
            }

            override fun getFileHookForLibraryImports(
                path: String?,
                error: FilePickerErrorType?
            ) = uiThread {
                // Same order as the recording case: the path wins, an error is mapped, and if both
                // are null nothing is sent.
                if (path != null) {
                    flutterResults.getFileHookForLibraryImports?.success(path)
                } else if (error != null) {
                    returnFilePickerError(flutterResults.getFileHookForLibraryImports, error)
                }
            }

            override fun validateDriveConnection(isConnected: Boolean) = uiThread {
                flutterResults.validateDriveConnection?.success(isConnected)
            }

            override fun requestDriveLogout() = uiThread {
                flutterResults.requestDriveLogout?.success(null)
            }

            override fun getDriveProjectsMetadata(projectsMetadata: List<String>) = uiThread {
                flutterResults.getDriveProjectsMetadata?.success(projectsMetadata)
            }

            override fun driveConnected(driveConnected: Boolean) = uiThread {
                flutterResults.isDriveConnected?.success(driveConnected)
            }

            override fun deleteDriveProjects(isDeleted: Boolean) = uiThread {
                flutterResults.deleteDriveProject?.success(isDeleted)
            }

            override fun updateDeviceProjects() = uiThread {
                flutterResults.updateDeviceProjects?.success(null)
            }

            override fun updateDriveProjects() = uiThread {
                flutterResults.updateDriveProjects?.success(null)
            }

            override fun saveProject(isSaved: Boolean)
            = uiThread {
                flutterResults.saveProject?.success(isSaved)
            }

            override fun getWaveformData(waveformData: List<Int>) = uiThread {
                flutterResults.getWaveformData?.success(waveformData)
            }

            override fun getAudioDuration(
                track: String,
                durationMillis: Int
            ) = uiThread {
                // Results are keyed by track name, so several duration requests can be outstanding
                // at once. A track with no stored result is ignored.
                flutterResults.getAudioDuration.get(track)?.success(durationMillis)
            }

            override fun convertWavToMp3(wavPath: String) = uiThread {
                flutterResults.convertWavToMp3?.success(wavPath)
            }

            override fun loadProjectToEdit() = uiThread {
                flutterResults.loadProjectToEdit?.success(null)
            }

            override fun deletedRecordFile(code: Int) = uiThread {
                // The integer code is passed to Flutter unchanged; its meaning is decided by the
                // factory.
                flutterResults.deleteRecordFile?.success(code)
            }

            override fun setCalibratedLatency(calibratedLatencyMillis: Int)
            = uiThread {
                flutterResults.calibration?.success(calibratedLatencyMillis)
            }

            override fun checkStoragePermissions(storagePermissionGranted: Boolean) = uiThread {
                flutterResults.storagePermission?.success(storagePermissionGranted)
            }

            override fun checkStorageAndRecordPermissions(storageAndRecordPermission: Boolean) = uiThread {
                flutterResults.recordingAndStoragePermission?.success(storageAndRecordPermission)
            }

            override fun checkRecordPermissions(recordPermissionGranted: Boolean) = uiThread {
                flutterResults.recordingPermission?.success(recordPermissionGranted)
            }

            override fun checkLocationPermission(locationPermissionGranted: Boolean) = uiThread {
                flutterResults.locationPermission?.success(locationPermissionGranted)
            }
        }
    }

    /**
     * runOnUiThread runs the block at once if already on the UI thread; otherwise it posts the
     * block to the UI thread's queue.
     */
    private fun uiThread(function: () -> Unit) {
        runOnUiThread { function() }
    }


    /**
     * Any Throwable is swallowed, so cancelling from Flutter and tearing down in onDestroy both
     * continue even if clearing fails.
     */
    private fun clearRxDisposable() {
        try {
            disposable.clear()
        } catch (ignored: Throwable) { }
    }

    /**
     * The last argument to handleFileResult tells the factory which source was used: false for the
     * external audio picker and true for the file provider hook. Unknown request codes fall
     * through to the superclass.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // external file picker
            Requests.AUDIO_PICKER -> {
                flutterCallFactory.handleFileResult(this, resultCode, data, false)
            }

            // file provider picker
            Requests.HOOK -> {
                flutterCallFactory.handleFileResult(this, resultCode, data, true)
            }

            // Drive connection resolution
            Requests.DRIVE_CONNECTION -> {
                // Only the intent is passed, not resultCode, so the factory judges the Drive
                // connection result from the data alone.
                flutterCallFactory.handleDriveConnectionResult(this, data)
            }

            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onDestroy() {
        // Audio is stopped and subscriptions are cleared before super.onDestroy, while the
        // activity is still valid for any cleanup that touches it.
        flutterCallFactory.stopAudioContainer()
        clearRxDisposable()
        super.onDestroy()
    }
}
