/*
 * Connects Flutter MethodChannel calls for recording, playback, file picking, latency calibration
 * and Drive project sync to Android code, and sends outcomes back through a Listener. handleCall
 * switches on the method name, usually parks the MethodChannel.Result in the injected
 * FlutterResults, and starts the work. Most replies then leave later through Listener callbacks;
 * getPlayerState and startPlaying answer the result directly. Shared state lives in the
 * AudioContainer built during init, plus pickedFileChannelCount and waveformViewHeight, which the
 * file-picker path sets and the waveform code reads. Picker and Drive sign-in results come back to
 * the activity, which must hand them to handleFileResult and handleDriveConnectionResult, and most
 * asynchronous work is chained with RxJava into the shared CompositeDisposable.
 */
package com.raltato

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Environment
import android.preference.PreferenceManager
import android.util.Log
import androidx.core.app.ActivityCompat
import cafe.adriel.androidaudioconverter.AndroidAudioConverter
import cafe.adriel.androidaudioconverter.model.AudioFormat
import com.raltato.audio.AudioStorage
import com.raltato.audio.mixdown.TrackMixer
import com.raltato.audio.playing.AudioPlayer
import com.raltato.audio.recording.AudioRecorder
import com.raltato.calibration.CalibrationRunner
import com.raltato.constants.APP_PROJECT_DIRECTORY_NAME
import com.raltato.constants.DEFAULT_LATENCY
import com.raltato.constants.DEFAULT_SAMPLE_RATE
import com.raltato.constants.EXTERNAL_AUDIO_TRACK
import com.raltato.constants.MAX_AUDIO_DURATION_IN_MILLIS
import com.raltato.constants.Methods
import com.raltato.constants.Methods.Arguments
import com.raltato.constants.Requests
import com.raltato.drive.DriveService
import com.raltato.models.AudioContainer
import com.raltato.models.FilePickerErrorType
import com.raltato.models.FlutterResults
import com.raltato.models.Metadata
import com.raltato.models.UpdateProject
import com.raltato.ui.ConvertFileToWavListener
import com.raltato.usecase.drive.DriveDeleteProjectUseCase
import com.raltato.usecase.drive.DriveFetchProjectUseCase
import com.raltato.usecase.drive.DriveGetProjectsMetadataJsonUseCase
import com.raltato.usecase.drive.DriveIsConnectedUseCase
import com.raltato.usecase.drive.DriveStoreProjectUseCase
import com.raltato.utils.FilePickerUtils
import com.raltato.utils.FileSaverUtils
import com.raltato.utils.ImageStorage
import com.raltato.utils.PermissionsUtils
import com.raltato.utils.subscribeInFlutterCallFactory
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.Scope
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.ArrayList
import org.apache.commons.io.FileUtils
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

/**
 * The activity and channel are only used while constructing members and in init, so they are not
 * kept as properties. The disposable and listener are internal so that the helper callables and
 * callbacks constructed with this instance can reach them.
 */
class FlutterCallFactory(
    activity: Activity,
    methodChannel: MethodChannel,
    internal val disposable: CompositeDisposable,
    internal val listener: Listener
) : KoinComponent {

    /**
     * Holds the id last passed to loadProjectToEdit, and stays null until a project with an id is
     * loaded.
     */
    private var editedProjectId: String? = null
    /**
     * Starts at 1 and is overwritten by checkChannelCount each time isAudioValid reads a file's
     * format. Waveform calculation then uses the channel count of the most recently validated
     * file.
     */
    internal var pickedFileChannelCount = 1
    /**
     * Its tempStorage, recorder, player and trackMixer are assigned in initAudioContainer, so they
     * are only usable once init has run.
     */
    internal val audio = AudioContainer()
    internal val fileSaverUtils = FileSaverUtils()
    private val filePickerUtils: FilePickerUtils by inject()
    internal val imageStorage = ImageStorage(activity)
    private val flutterResults: FlutterResults by inject()
    private val permissionsUtils: PermissionsUtils = PermissionsUtils(activity)
    private val calibrationRunner: CalibrationRunner = CalibrationRunner(activity.applicationContext)
    private val storeProjectUseCase = DriveStoreProjectUseCase()
    private val isDriveConnectedUseCase = DriveIsConnectedUseCase()
    private val deleteProjectUseCase = DriveDeleteProjectUseCase()
    private val fetchProjectUseCase = DriveFetchProjectUseCase()
    private val getProjectsUseCase = DriveGetProjectsMetadataJsonUseCase()

    /**
     * The order matters here. The container must exist before readDeviceLatency writes
     * audio.recorder.latency, and before clearTemporaryAudioFiles uses audio.tempStorage.
     */
    init {
        initAudioConverter(activity)

        val audioRecorderListener = getAudioRecorderListener(activity, methodChannel)

        initAudioContainer(
            activity = activity,
            methodChannel = methodChannel,
            listener = audioRecorderListener
        )

        readDeviceLatency(activity)
        clearTemporaryAudioFiles()
    }

    /**
     * Builds the recorder callback object that AudioRecorder receives in initAudioContainer.
     */
    private fun getAudioRecorderListener(activity: Activity, methodChannel: MethodChannel): AudioRecorder.Listener =
        AudioRecorderListener(activity, methodChannel)

    /**
     * Most branches store the result in flutterResults before starting work, so a Listener
     * callback can answer it later. A second call of the same kind replaces the stored result
     * before the first one is answered. A method name with no branch here is ignored, and its
     * result is left untouched.
     */
    fun handleCall(activity: Activity, call: MethodCall, result: MethodChannel.Result) {

        when (call.method) {

            "checkStoragePermissionsRequest" -> {
                // The subscription has no error handler, and its outcome goes to
                // listener.checkStoragePermissions rather than to result.
                flutterResults.storagePermission = result

                permissionsUtils.checkStoragePermission().subscribe {
                    listener.checkStoragePermissions(it)
                }
            }

            "checkRecordingPermissions" -> {
                flutterResults.recordingPermission = result

                permissionsUtils.checkAudioPermission().subscribe { result ->
                    listener.checkRecordPermissions(result)
                }
            }

            "checkRecAndStoragePerm" -> {
                flutterResults.recordingAndStoragePermission = result

                permissionsUtils.checkStorageAndRecordingPermission().subscribe { result ->
                    listener.checkStorageAndRecordPermissions(result)
                }
            }

            "checkLocationPermission" -> {
                flutterResults.locationPermission = result

                permissionsUtils.checkLocationPermission().subscribe { result ->
                    listener.checkLocationPermission(result)
                }
            }

            "startRecording" -> startRecording(
                trackId = Arguments.getTrackId(call),
                cursorPosition = Arguments.getCursorPosition(call)
            )

            "stopRecording" -> stopRecording()

            "startPlaying" -> {
                // Flutter is answered with 0 as soon as startPlaying returns, whether or not its
                // null checks let playback begin.
                startPlaying(
                    recordedTracksList = Arguments.getRecordedTrackIds(call),
                    mutedTracksList = Arguments.getMutedTrackList(call),
                    cursorPosition = Arguments.getCursorPosition(call)
                )

                result.success(0)
            }

            "stopPlaying" -> stopPlaying()

            "getPlayerState" -> result.success(
                audio.player.isPlaying()
            )

            "muteTrack" -> muteTrack(
                trackId = Arguments.getTrackId(call),
                muted = Arguments.isTrackMuted(call)
            )

            "getFilePath" -> {
                flutterResults.getFilePathForRecording = result
                // The view height given here is saved for calculateWaveForm, which later builds
                // the waveform of the picked file.
                runFilePickerForLastTrack(
                    activity = activity,
                    height = Arguments.getViewHeight(call)
                )
            }

            "fileHook" -> {
                flutterResults.getFileHookForLibraryImports = result
                // Requests.HOOK is the request code under which the picker result comes back,
                // separating library imports from the AUDIO_PICKER request.
                runFilePicker(activity, Requests.HOOK)
            }

            "deleteFile" -> {
                flutterResults.deleteRecordFile = result
                deleteRecordFile(call)
            }

            "deleteExternalAudioFile" -> deleteExternalAudio()

            "clearProject" -> clearProject()

            "loadAudioFile" -> loadAudioFile(Arguments.getPathToFile(call))

            "getAudioDuration" -> {
                // Results are keyed by url, so concurrent requests for different files each keep
                // their own result, and a repeated url replaces the earlier one. A call without a
                // url stores nothing and gets no reply.
                Arguments.getUrl(call)?.let { url ->
                    flutterResults.getAudioDuration[url] = result
                    getAudioDuration(url)
                }
            }

            "convertWavToMp3" -> {
                flutterResults.convertWavToMp3 = result
                // The path argument is non-null-asserted, so a call without a path throws here.
                convertWavToMp3(activity, Arguments.getPath(call)!!)
            }

            "getWaveformData" -> {
                flutterResults.getWaveformData = result

                // The path is non-null-asserted, while a null track height makes getWaveformData
                // do nothing.
                getWaveformData(
                    pathToFile = Arguments.getPathToFile(call)!!,
                    trackHeight = Arguments.getTrackHeight(call)
                )
            }

            "requestDriveConnection" -> {
                flutterResults.validateDriveConnection = result
                requestCheckDriveConnection(activity)
            }

            "isDriveConnected" -> {
                flutterResults.isDriveConnected = result
                isDriveConnected(activity)
            }

            "validateDriveConnection" -> {
                flutterResults.validateDriveConnection = result
                validateDriveConnection(activity)
            }

            "performCalibration" -> {
                // The result is stored before the runner starts, so the finish listener can answer
                // it through listener.setCalibratedLatency.
                flutterResults.calibration = result
                performCalibration(activity)
            }

            "stop" -> calibrationRunner.stop()

            "updateLatency" -> {
                updateLatency(activity, call)
            }

            "requestDriveLogout" -> {
                flutterResults.requestDriveLogout = result
                requestDriveLogout(activity)
            }

            "loadProjectToEdit" -> {
                flutterResults.loadProjectToEdit = result

                loadProjectToEdit(
                    projectId = Arguments.getProjectId(call),
                    photos = Arguments.getProjectPhotos(call)
                )
            }

            "saveProject" -> {
                flutterResults.saveProject = result
                saveProject(Arguments.getMetadataJson(call))
            }

            "getDriveProjectsMetadata" -> {
                flutterResults.getDriveProjectsMetadata = result
                getDriveProjectsMetadata(activity)
            }

            "updateDriveProjects" -> {
                flutterResults.updateDriveProjects = result
                updateDriveProjects(activity, call)
            }

            "updateDeviceProjects" -> {
                flutterResults.updateDeviceProjects = result
                updateDeviceProjects(activity, call)
            }

            "deleteDriveProject" -> {
                flutterResults.deleteDriveProject = result
                deleteDriveProject(activity, call)
            }

            "logFbEvent" -> {
                Arguments.getFbEvent(call)?.let { event ->
                    listener.logFbEvent(event)
                }
            }

            "cancelRx" -> {
                listener.cancelRx()
            }
        }
    }

    /**
     * Recorder, player and mixer all share the same AudioStorage instance, so files recorded or
     * loaded through one are visible to the others.
     */
    private fun initAudioContainer(
        activity: Activity,
        methodChannel: MethodChannel,
        listener: AudioRecorder.Listener
    ) {
        audio.tempStorage = AudioStorage(activity)
        audio.recorder = AudioRecorder(listener, audio.tempStorage)
        audio.player = AudioPlayer(methodChannel, audio.tempStorage)
        audio.trackMixer = TrackMixer(audio.tempStorage)
    }

    private fun initAudioConverter(activity: Activity) {
        AndroidAudioConverter.load(activity, InitAudioConverterCallback())
    }

    /**
     * Latency is stored as a string. A missing key falls back to DEFAULT_LATENCY, and a value that
     * does not parse as a double leaves audio.deviceLatency at whatever the container already
     * held. Either way, the result is then copied into the recorder.
     */
    private fun readDeviceLatency(activity: Activity) {
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity.applicationContext)
        sharedPrefs.getString(SHARED_PREFS_CALIBRATION, DEFAULT_LATENCY)?.toDoubleOrNull()?.let {
            audio.deviceLatency = it
        }
        audio.recorder.latency = audio.deviceLatency
        Log.i(TAG, "Read latency: ${sharedPrefs.getString(SHARED_PREFS_CALIBRATION, DEFAULT_LATENCY)}")
    }

    /**
     * Removes the leftover files "0.pcm" and "1.pcm", the two names produced by the range 0..1.
     */
    private fun clearTemporaryAudioFiles() {
        for (x in 0..1) {
            audio.tempStorage.deleteFileOnInitApp("$x.pcm")
        }
    }

    /**
     * Stops playback before storage, so the player is no longer using storage when storage stops.
     */
    fun stopAudioContainer() {
        audio.player.stop()

        audio.tempStorage.stop()
    }

    /**
     * A null height keeps the previous waveformViewHeight.
     */
    private fun runFilePickerForLastTrack(activity: Activity, height: Int?) {
        height?.let { value ->
            audio.waveformViewHeight = value
        }

        runFilePicker(activity, Requests.AUDIO_PICKER)
    }

    /**
     * The picker opens any audio MIME type through ACTION_GET_CONTENT. Its result returns to the
     * activity under the given request code.
     */
    private fun runFilePicker(activity: Activity, request: Int) {
        val chooseFile = Intent()
        with(chooseFile) {
            type = "audio/*"
            action = Intent.ACTION_GET_CONTENT
        }

        ActivityCompat.startActivityForResult(activity, chooseFile, request, null)
    }

    /**
     * The finish listener is registered before run, so a result delivered during the run is not
     * missed. The new latency is kept in memory and saved as a string under the same key that
     * readDeviceLatency parses.
     */
    private fun performCalibration(activity: Activity) {
        calibrationRunner.setOnCalibrationFinishedListener { newLatency ->
            audio.deviceLatency = newLatency.toDouble()
            PreferenceManager.getDefaultSharedPreferences(activity.applicationContext).edit()
                .putString(SHARED_PREFS_CALIBRATION, "$newLatency").apply()
            listener.setCalibratedLatency(newLatency)
        }

        calibrationRunner.run()
    }

    /**
     * A null latency gives the recorder DEFAULT_LATENCY parsed as a double. The raw value is
     * written to preferences as a string through string interpolation.
     */
    private fun updateLatency(activity: Activity, call: MethodCall) {
        val latency = Arguments.getLatencyValue(call)

        audio.recorder.latency = latency?.toDouble() ?: DEFAULT_LATENCY.toDouble()
        PreferenceManager.getDefaultSharedPreferences(activity.applicationContext).edit()
            .putString(SHARED_PREFS_CALIBRATION, "$latency").apply()

        Log.i(TAG, "Updated latency: $latency")
    }

    /**
     * Recording starts only when both the track id and the cursor position are present; otherwise
     * the call does nothing.
     */
    private fun startRecording(trackId: Int?, cursorPosition: Double?) {
        trackId?.let { id ->
            cursorPosition?.let { position ->
                audio.recorder.start(id, position)
            }
        }
    }

    private fun stopRecording() {
        audio.recorder.stop()
    }

    /**
     * The list from Flutter is modified in place. One player track is created per remaining id at
     * id minus one; for example, ids 1 and 2 create tracks 0 and 1. startTracks then receives the
     * original ids.
     */
    private fun startPlaying(
        recordedTracksList: ArrayList<Int>?,
        mutedTracksList: ArrayList<Int>?,
        cursorPosition: Double?
    ) {
        if (recordedTracksList != null && mutedTracksList != null) {
            cursorPosition?.let { position ->
                // Track 3 is not created as a player track
                if (recordedTracksList.contains(EXTERNAL_AUDIO_TRACK)) {
                    recordedTracksList.remove(EXTERNAL_AUDIO_TRACK)
                }

                recordedTracksList.forEach { track ->
                    audio.player.createAudioTrack(track - 1)
                }

                audio.player.startTracks(
                    recordedTracksList,
                    mutedTracksList,
                    position
                )
            }
        }
    }

    private fun stopPlaying() {
        audio.player.stopTrack()
    }

    /**
     * Muting is applied only when both the id and the flag are present.
     */
    private fun muteTrack(trackId: Int?, muted: Boolean?) {
        if (trackId != null && muted != null) {
            audio.player.performMuting(trackId, muted)
        }
    }

    /**
     * The file name is suffixed with ".pcm"; for example, "1" deletes "1.pcm". The listener is
     * told 0 right after the delete call, without checking the delete's outcome.
     */
    private fun deleteRecordFile(call: MethodCall) {
        audio.tempStorage.deleteFile("${Arguments.getFileName(call)}.pcm")
        listener.deletedRecordFile(0)
    }

    /**
     * Removes the external track from both the player and storage, so that neither holds onto it.
     */
    private fun deleteExternalAudio() {
        audio.player.deleteExternalAudio()
        audio.tempStorage.deleteExternalFile()
    }

    /**
     * Stops the player, recorder and storage, in that order. No files are deleted here.
     */
    private fun clearProject() {
        audio.player.stop()
        audio.recorder.stop()
        audio.tempStorage.stop()
    }

    /**
     * The player and storage both receive the same path, so playback and saved projects refer to
     * the same external file. A null path is ignored.
     */
    private fun loadAudioFile(path: String?) {
        if (path != null) {
            audio.player.loadExternalAudio(path)
            audio.tempStorage.loadExternalFile(File(path))
        }
    }

    /**
     * Any error is reported as duration 0 for that path, so Flutter always gets an answer through
     * listener.getAudioDuration.
     */
    @SuppressLint("CheckResult")
    private fun getAudioDuration(path: String) {
        audio.audioUtils
            .getAudioDuration(path)
            .subscribe(
                { listener.getAudioDuration(path, it) },
                { listener.getAudioDuration(path, 0) }
            )
    }

    /**
     * Only an existing file is handed to the converter. For a missing path the converter is not
     * called, and ConvertWavToMp3Callback is never created.
     */
    private fun convertWavToMp3(activity: Activity, path: String) {
        val file = File(path)

        if (file.exists()) {
            AndroidAudioConverter.with(activity)
                .setFile(file)
                .setFormat(AudioFormat.MP3)
                .setCallback(ConvertWavToMp3Callback(file, this, activity))
                .convert()
        }
    }

    /**
     * The channel count comes from the last file checked by isAudioValid, not from the file at
     * pathToFile.
     */
    private fun getWaveformData(pathToFile: String, trackHeight: Int?) {
        trackHeight?.let { height ->
            audio.waveformCalculator.getWaveformData(File(pathToFile), height, pickedFileChannelCount)
                .subscribe({ audioData ->
                    listener.getWaveformData(audioData)
                }, {
                    // As for an unreadable file, Flutter gets no bars.
                    Log.e(TAG, "getWaveformData ${it.message}")
                    listener.getWaveformData(emptyList())
                })
        }
    }

    /**
     * With a null projectId, no images or track files are prepared, but listener.loadProjectToEdit
     * is still called.
     */
    private fun loadProjectToEdit(projectId: String?, photos: List<String>?) {
        projectId?.let { id ->
            editedProjectId = id

            imageStorage.cacheImages(
                projectId = id,
                photos = photos
            )

            // Voice tracks and the external track are rebuilt in temporary storage from the saved
            // project with that id.
            audio.tempStorage.initVoiceTrackFilesFromExistingProject(id)
            audio.tempStorage.initExternalTrackFromExistingProject(id)
        }

        listener.loadProjectToEdit()
    }

    @SuppressLint("CheckResult")
    private fun saveProject(json: String?) {
        // The save task runs on a new thread, and its outcome is observed on the main thread,
        // where the success and error handlers run.
        Completable.fromCallable(SaveProjectTask(this, json))
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                SaveProjectSuccessAction,
                SaveProjectErrorConsumer
            )
    }

    /**
     * Files are matched against ignoreList by File.path, so entries must use the same path form
     * that listFiles produces. Every other entry in the directory is deleted.
     */
    internal fun removeOldProjectFiles(directory: File, ignoreList: List<String>) {
        directory.listFiles().forEach { file ->
            if (!ignoreList.contains(file.path)) {
                file.delete()
            }
        }
    }

    /**
     * The copy is made under the external storage directory, then APP_PROJECT_DIRECTORY_NAME, then
     * the project directory name. The trailing slash plus "/2.pcm.wav" gives a double separator,
     * which java.io.File normalizes.
     */
    internal fun copyExternalFile(externalFile: File, projectDirectoryName: String): File? {
        var file: File? = null

        val directory = Environment.getExternalStorageDirectory()
        val path = directory.absolutePath + "/" + APP_PROJECT_DIRECTORY_NAME + "/" + projectDirectoryName + "/"

        try {
            // An existing copy is deleted first, so the file always holds the newly copied data.
            // Any exception while deleting or copying makes the method return null.
            file = File(path + "/2.pcm.wav")
            if (file.exists())
                file.delete()

            FileUtils.copyFile(externalFile, file)
        } catch (ex: Exception) {
            ex.printStackTrace()
            file = null
        }

        return file
    }

    /**
     * The Single is lazy: PerformMixDownTask runs only when a caller subscribes.
     */
    internal fun performMixDown(metadata: Metadata): Single<File> =
        Single.fromCallable(PerformMixDownTask(this, metadata))

    /**
     * The sign-in screen is started under Requests.DRIVE_CONNECTION. The returned Intent is
     * processed in handleDriveConnectionResult.
     */
    private fun requestCheckDriveConnection(activity: Activity) {
        val client = buildGoogleSignInClient(activity)

        ActivityCompat.startActivityForResult(
            activity,
            client.signInIntent,
            Requests.DRIVE_CONNECTION,
            null
        )
    }

    /**
     * The sign-out Task is not awaited. The listener is told at once, after the Google client and
     * DriveService have both been signed out.
     */
    private fun requestDriveLogout(activity: Activity) {
        buildGoogleSignInClient(activity).signOut()
        DriveService.signOut()
        listener.requestDriveLogout()
    }

    /**
     * Sign-in and sign-out both use these options, requesting the Drive file scope and the account
     * email on top of the default sign-in.
     */
    private fun buildGoogleSignInClient(activity: Activity): GoogleSignInClient {
        val signInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestScopes(Scope("https://www.googleapis.com/auth/drive.file"))
            .requestEmail()
            .build()

        return GoogleSignIn.getClient(
            activity,
            signInOptions
        )
    }

    /**
     * An error while checking is reported as false, so the listener always receives a Boolean.
     */
    private fun isDriveConnected(activity: Activity) {
        isDriveConnectedUseCase
            .isConnected(activity)
            .subscribeInFlutterCallFactory(
                disposable = disposable,
                success = { result: Boolean ->
                    listener.driveConnected(result)
                },
                failure = {
                    listener.driveConnected(false)
                }
            )
    }

    /**
     * Both a false result and an error lead to onDriveDisconnected. Only a successful true result
     * reports success.
     */
    private fun validateDriveConnection(activity: Activity) {
        isDriveConnectedUseCase
            .isConnected(activity)
            .subscribeInFlutterCallFactory(
                disposable = disposable,
                success = { result: Boolean ->
                   if (result){
                       onDriveConnected()
                   }
                   else{
                       onDriveDisconnected()
                   }
                },
                failure = {
                    onDriveDisconnected()
                }
            )
    }

    private fun onDriveConnected() {
        listener.validateDriveConnection(true)
    }

    private fun onDriveDisconnected() {
        listener.validateDriveConnection(false)
    }

    /**
     * The lookup and the blocking deletion both run inside the callable. deleteDriveProjects(true)
     * is reached when the id is null or the deletion completes; an error from blockingAwait leaves
     * the callable before that line.
     */
    private fun deleteDriveProject(activity: Activity, call: MethodCall) {
        Completable
            .fromCallable {
                val projectId = Methods.Arguments.getProjectId(call)
                projectId?.let { id ->
                    deleteProjectUseCase
                        .deleteProject(
                            context = activity,
                            projectId = id
                        )
                        .blockingAwait()
                }
                listener.deleteDriveProjects(true)
            }
            .subscribeInFlutterCallFactory(disposable)
    }

    /**
     * Projects are fetched one at a time by their metadata id. A failing blockingGet stops the
     * remaining fetches, and the listener gets the same updateDeviceProjects call on success and
     * on failure.
     */
    private fun updateDeviceProjects(activity: Activity, call: MethodCall) {
        Completable
            .fromCallable {
                val updateProjects = parseUpdateProjects(call)
                updateProjects.forEach { updateProject ->
                    updateProject.metadata?.let {
                        fetchProjectUseCase
                            .fetchProject(activity, it.id)
                            .blockingGet()
                    }

                }
            }
            .subscribeInFlutterCallFactory(
                disposable = disposable,
                success = {
                    listener.updateDeviceProjects()
                },
                failure = {
                    listener.updateDeviceProjects()
                }
            )
    }

    /**
     * Each entry that has a project is uploaded in sequence, blocking until each finishes. As with
     * device updates, success and failure end in the same listener call.
     */
    private fun updateDriveProjects(activity: Activity, call: MethodCall) {
        Completable
            .fromCallable {
                val updateProjects = parseUpdateProjects(call)
                updateProjects.forEach { updateProject ->
                    updateProject.project?.let {
                        storeProjectUseCase
                            .storeProject(activity, it)
                            .blockingGet()
                    }
                }
            }
            .subscribeInFlutterCallFactory(
                disposable = disposable,
                success = {
                    listener.updateDriveProjects()
                },
                failure = {
                    listener.updateDriveProjects()
                }
            )
    }

    /**
     * Entries that UpdateProject.fromJson turns into null are skipped. Any exception discards the
     * entries parsed so far, returning an empty list, so the callers then do no work.
     */
    private fun parseUpdateProjects(call: MethodCall) =
        try {
            val updateProjects = arrayListOf<UpdateProject>()
            Arguments.getUpdateProjects(call)?.forEach {
                UpdateProject.fromJson(it)?.let { updateProject ->
                    updateProjects.add(updateProject)
                }
            }
            updateProjects
        } catch (ex: Exception) {
            Log.e(TAG, "parseUpdateProjects", ex)
            arrayListOf<UpdateProject>()
        }


    /**
     * Errors go to GetDriveProjectsMetadataErrorHandler, while success passes the list of metadata
     * JSON strings to the listener.
     */
    private fun getDriveProjectsMetadata(activity: Activity) {
        getProjectsUseCase
            .getProjectsMetadataJson(activity)
            .subscribeInFlutterCallFactory(
                disposable = disposable,
                success = {
                    listener.getDriveProjectsMetadata(it)
                },
                failure = GetDriveProjectsMetadataErrorHandler()
            )
    }

    /**
     * A null Intent counts as a cancelled sign-in. Otherwise, once DriveService finishes the
     * sign-in, the connection is checked again and the answer goes through
     * validateDriveConnection.
     */
    fun handleDriveConnectionResult(activity: Activity, data: Intent?) {
        if (data != null) {
            DriveService.handleSignIn(
                context = activity,
                result = data,
                completeCallback = {
                    validateDriveConnection(activity)
                }
            )
        } else {
            onDriveDisconnected()
        }
    }

    /**
     * RESULT_OK without a Uri reports INVALID_SOURCE, and any other result code reports
     * ACTION_DISMISSED. Only a returned Uri reaches HandleFileResultCallable.
     */
    fun handleFileResult(activity: Activity, resultCode: Int, data: Intent?, isResultForHook: Boolean) {
        if (resultCode == Activity.RESULT_OK) {
            if (data == null || data.data == null) {
                notifyFilePickerError(isResultForHook, FilePickerErrorType.INVALID_SOURCE)
                return
            }

            Completable.fromCallable(
                HandleFileResultCallable(data.data!!, this, isResultForHook, activity)
            ).subscribeInFlutterCallFactory(disposable)
        } else {
            notifyFilePickerError(isResultForHook, FilePickerErrorType.ACTION_DISMISSED)
        }
    }

    /**
     * First resolves the Uri to a file path with FilePickerUtils, then hands that path to
     * PathToFileFunction as a Completable.
     */
    internal fun getPathToFileFromFilePicker(uri: Uri, isResultForHook: Boolean, activity: Activity) {
        filePickerUtils
            .getPathToFile(uri)
            .flatMapCompletable(PathToFileFunction(this, isResultForHook, activity))
            .subscribeInFlutterCallFactory(disposable)
    }

    /**
     * Uses the height saved by runFilePickerForLastTrack and the channel count from the last
     * isAudioValid call, so both must be set before this is called.
     */
    internal fun calculateWaveForm(path: String): Single<List<Int>> =
        audio.waveformCalculator.getWaveformData(
            file = File(path),
            height = audio.waveformViewHeight,
            pickedFileChannelCount = pickedFileChannelCount
        )

    /**
     * Sends the error to whichever of the two Flutter requests started the picker: the
     * library-import hook or the recording path.
     */
    internal fun notifyFilePickerError(isResultForHook: Boolean, errorType: FilePickerErrorType) {
        if (isResultForHook) listener.getFileHookForLibraryImports(errorType = errorType)
        else listener.getFilePathForRecording(errorType = errorType)
    }

    /**
     * Converts to WAV through the same converter that was loaded in initAudioConverter. The
     * outcome reaches the given listener through ConvertFileToWavCallback.
     */
    @SuppressLint("CheckResult")
    internal fun convertFileToWav(activity: Activity, file: File, listener: ConvertFileToWavListener) {
        val callback = ConvertFileToWavCallback(this, listener)
        AndroidAudioConverter.with(activity)
            .setFile(file)
            .setFormat(AudioFormat.WAV)
            .setCallback(callback)
            .convert()
    }

    // Accepts files of at most 240000 ms sampled at 44100 Hz
    internal fun isAudioValid(path: String?): Boolean {
        // A null path fails validation without opening any media resource.
        if (path == null)
            return false

        var sampleRate = 0
        val dataRetriever = MediaMetadataRetriever()
        val audioExtractor = MediaExtractor()

        try {
            dataRetriever.setDataSource(path)
            // A missing duration makes toInt throw, which the catch turns into false, just like a
            // file that cannot be opened.
            if (dataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION).toInt() > MAX_AUDIO_DURATION_IN_MILLIS) {
                return false
            }

            audioExtractor.setDataSource(path)

            // Only the first track's format is read; its sample rate decides the result.
            val audioFormat = audioExtractor.getTrackFormat(0)
            sampleRate = audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            Log.i("Audio Validation", "Sample Rate: $sampleRate")
            // The channel count is recorded here, before the sample rate comparison. A file
            // rejected for its sample rate still updates pickedFileChannelCount, while one
            // rejected for its duration does not.
            checkChannelCount(audioFormat)

        } catch (ex: Exception) {
            ex.printStackTrace()
            return false
        } finally {
            // Both the retriever and the extractor are released on every path, including the early
            // duration return and the catch.
            dataRetriever.release()
            audioExtractor.release()
        }

        return sampleRate == DEFAULT_SAMPLE_RATE
    }

    private fun checkChannelCount(mediaFormat: MediaFormat) {
        pickedFileChannelCount = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
    }

    /**
     * These callbacks are how outcomes leave this class. handleCall mostly just stores
     * MethodChannel results in flutterResults, so replies to Flutter depend on these calls being
     * made.
     */
    interface Listener {
        fun checkStoragePermissions(granted: Boolean)
        fun checkRecordPermissions(granted: Boolean)
        fun checkStorageAndRecordPermissions(granted: Boolean)
        fun checkLocationPermission(granted: Boolean)
        fun convertWavToMp3(path: String)
        fun getWaveformData(audioData: List<Int>)
        fun deletedRecordFile(code: Int)
        fun getFilePathForRecording(audioData: List<Int>? = null, errorType: FilePickerErrorType? = null)
        fun getFileHookForLibraryImports(path: String? = null, errorType: FilePickerErrorType? = null)
        fun validateDriveConnection(success: Boolean)
        fun driveConnected(success: Boolean)
        fun loadProjectToEdit()
        fun saveProject(success: Boolean)
        fun getDriveProjectsMetadata(projectsMetadata: List<String>)
        fun updateDriveProjects()
        fun updateDeviceProjects()
        fun deleteDriveProjects(success: Boolean)
        fun logFbEvent(eventName: String)
        fun getAudioDuration(path: String, duration: Int)
        fun cancelRx()
        fun setCalibratedLatency(latency: Int)
        fun requestDriveLogout()
    }

    /**
     * The latency preference is saved and read as a string under SHARED_PREFS_CALIBRATION in
     * readDeviceLatency, performCalibration and updateLatency.
     */
    companion object {
        private const val TAG = "FlutterCallFactory"
        private const val SHARED_PREFS_CALIBRATION = "SHARED_PREFS_CALIBRATION"
    }
}
