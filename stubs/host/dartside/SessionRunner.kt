// The start of the app as its users run it: Android (Robolectric, the host) starts it and this
// runner plays Flutter's Dart side and the device, one session step a line. Not a test: surefire's
// default includes don't match its name; run it as the README says.
package dartside

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SessionRunner {
    private var analytics = 0

    @Test
    fun run() {
        val session = File(System.getProperty("session") ?: error("name the session file with -Dsession=<file>"))
        val drive = DriveServer().start()
        System.setProperty("drive.rootUrl", drive.rootUrl)
        val dart = DartSide(::println)
        val device = Device(dart)
        try {
            session.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
                try {
                    val word = line.substringBefore(' ')
                    val rest = line.substringAfter(' ', "").trim()
                    when (word) {
                        "call" -> call(dart, device, rest.substringBefore(' '), rest.substringAfter(' ', "").trim())
                        "pick" -> answer(dart) {
                            when (rest) {
                                "cancel" -> device.pick(null)
                                "nothing" -> device.pick(null, empty = true)
                                else -> device.pick(File(rest))
                            }
                        }
                        "signin" -> answer(dart) { device.signIn(rest.takeUnless { it == "cancel" }) }
                        "grant", "deny" -> device.permit(word == "grant", *rest.split(' ').toTypedArray())
                        "mic" -> device.hear(rest.takeUnless { it == "none" }?.let(::File))
                        "roundtrip" -> device.roundTripMs = rest.toLongOrNull()
                        "photo" -> device.photo(File(rest))
                        "wait" -> dart.run(rest.toLong())
                        else -> println("unknown step: $line")
                    }
                } catch (e: Exception) {
                    println("cannot: $line: $e")
                }
            }
        } finally {
            drive.stop()
        }
    }

    private fun answer(dart: DartSide, action: () -> Unit) {
        action()
        dart.awaitAnswers()
    }

    /** Sends a call, then waits for its answer unless the app never answers that method. */
    private fun call(dart: DartSide, device: Device, method: String, json: String) {
        // $EXTERNAL stands for the device's external storage, which the Dart side gets from Android.
        val external = android.os.Environment.getExternalStorageDirectory().path
        val arguments = toMap(JSONObject(json.ifEmpty { "{}" }.replace("\$EXTERNAL", external)))
        arguments.values.filterIsInstance<String>().map(::File).filter { it.isFile }.forEach { device.know(it) }
        val answer = dart.send(method, arguments)
        val userIsAsked = { dart.openScreen() != null }
        dart.run(if (method in ANSWERED) 60_000 else 300) { answer.done || userIsAsked() }
        if (!answer.done && !userIsAsked()) {
            println(answer)
            dart.giveUp(answer)
        }
        ShadowLog.getLogsForTag("AppEventsLogger").drop(analytics).forEach { println("analytics ${it.msg}") }
        analytics = ShadowLog.getLogsForTag("AppEventsLogger").size
    }

    companion object {
        /** The methods whose answer the Dart side awaits. */
        private val ANSWERED = setOf(
            "checkStoragePermissionsRequest", "checkRecordingPermissions", "checkRecAndStoragePerm",
            "checkLocationPermission", "startPlaying", "getPlayerState", "getFilePath", "fileHook", "deleteFile",
            "getAudioDuration", "convertWavToMp3", "getWaveformData", "requestDriveConnection", "isDriveConnected",
            "validateDriveConnection", "performCalibration", "requestDriveLogout", "loadProjectToEdit", "saveProject",
            "getDriveProjectsMetadata", "updateDriveProjects", "updateDeviceProjects", "deleteDriveProject"
        )

        /** JSON as Flutter's codec hands it over: maps, array lists, Integer or Double numbers. */
        fun toMap(json: JSONObject): Map<String, Any?> = json.keys().asSequence().associateWith { toValue(json.get(it)) }

        private fun toValue(value: Any?): Any? = when (value) {
            is JSONObject -> toMap(value)
            is JSONArray -> ArrayList((0 until value.length()).map { toValue(value.get(it)) })
            JSONObject.NULL -> null
            else -> value
        }
    }
}
