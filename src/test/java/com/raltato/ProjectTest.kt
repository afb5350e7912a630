/*
 * Saves a project through the channel and opens it again. saveFirstProject sets up the working
 * state first: a voice track in the cache, a loaded backing file, a photo supplied by the device.
 * Only then does it save metadata naming that photo. The tests then inspect the project folder
 * under external storage, or clear the cache and load the project back into it.
 */
package com.raltato

import android.os.Environment
import com.raltato.constants.APP_PROJECT_DIRECTORY_NAME
import dartside.DartSide
import dartside.Device
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Saving a project and opening it again to edit, through the channel. */
@RunWith(RobolectricTestRunner::class)
class ProjectTest {
    private val dart = DartSide()
    private val device = Device(dart)
    /**
     * 4410 samples, 100 ms, with values repeating from 0 to 299.
     */
    private val voice = pcm(*IntArray(4410) { it % 300 })
    private val projectDir = File(Environment.getExternalStorageDirectory(), "$APP_PROJECT_DIRECTORY_NAME/p1")

    private fun save(json: String?) = dart.argsCall("saveProject", "metadata" to json).value

    private fun saveFirstProject(): String {
        File(app.externalCacheDir, "0.pcm").writeBytes(voice)
        dart.argsCall("loadAudioFile", "pathToFile" to example("tone.wav").path, timeoutMs = 50)
        // The device supplies the photo that the metadata lists by name.
        device.photo(example("session.txt"))
        val json = metadataJson("p1", "First", photos = listOf("session.txt"))
        assertEquals(true, save(json))
        return json
    }

    @Test
    fun saveWritesTheMixTracksMetadataAndPhotosAndDropsStaleFiles() {
        projectDir.mkdirs()
        File(projectDir, "stale.wav").writeText("old")
        val json = saveFirstProject()
        // The stale file is removed, the mix is named after the project name, and the backing file
        // is stored as track 2.
        assertEquals(setOf("First.wav", "metadata.json", "0.pcm.wav", "2.pcm.wav", "session.txt"), projectDir.list()!!.toSet())
        assertEquals(json, File(projectDir, "metadata.json").readText())
        // Voice tracks get a 44-byte WAV header and then their samples unchanged.
        assertArrayEquals(voice, File(projectDir, "0.pcm.wav").readBytes().copyOfRange(44, 44 + voice.size))
        // The backing file is copied byte for byte, since tone.wav is already a WAV.
        assertArrayEquals(example("tone.wav").readBytes(), File(projectDir, "2.pcm.wav").readBytes())
        assertEquals(example("session.txt").readText(), File(projectDir, "session.txt").readText())
        assertEquals(44 + example("tone.wav").length(), File(projectDir, "First.wav").length())
    }

    @Test
    fun saveAnswersFalseForMissingOrBadMetadata() {
        assertEquals(false, save(null))
        assertEquals(false, save("{not json"))
        // Valid JSON missing required fields is refused like malformed JSON.
        assertEquals(false, save("""{"id": "p2"}"""))
    }

    @Test
    fun openedProjectRestoresItsTracksAndPhotos() {
        saveFirstProject()
        dart.call("clearProject", timeoutMs = 50)
        // Deleting the cached photo shows that loading copies it back from the project.
        File(app.externalCacheDir, "session.txt").delete()
        assertEquals(null, dart.argsCall("loadProjectToEdit", "projectId" to "p1", "photos" to listOf("session.txt")).value)
        assertArrayEquals(voice, File(app.externalCacheDir, "0.pcm").readBytes())
        // Only tracks that were saved come back; no track 1 was recorded.
        assertFalse(File(app.externalCacheDir, "1.pcm").exists())
        assertEquals(File(app.externalCacheDir, "2.pcm"), dart.factory.audio.tempStorage.externalTrackFile)
        assertEquals(example("session.txt").readText(), File(app.externalCacheDir, "session.txt").readText())
        // An unknown project id still answers without an error.
        assertEquals(null, dart.argsCall("loadProjectToEdit", "projectId" to "p2", "photos" to listOf("session.txt")).error)
    }
}
