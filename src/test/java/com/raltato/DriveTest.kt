/*
 * Exercises Drive backup through the channel against DriveServer, a local server that stands in
 * for Drive. The server's URL goes into a system property, and the shared sign-in is cleared
 * before DartSide is built, so each test starts disconnected and points at its own server. Uploads
 * go through connect, then saveProject, then updateDriveProjects. Tests then inspect the server's
 * file list, download into the device's project folder, or cancel the work under way.
 */
package com.raltato

import android.os.Environment
import com.google.api.client.http.ByteArrayContent
import com.raltato.constants.APP_PROJECT_DIRECTORY_NAME
import com.raltato.drive.DriveService
import dartside.DartSide
import dartside.Device
import dartside.DriveServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import com.google.api.services.drive.model.File as DriveFile

/** Drive backup against the local Drive replacement, through the channel. */
@RunWith(RobolectricTestRunner::class)
class DriveTest {
    private val server = DriveServer().start()
    private val dart: DartSide
    private val device: Device
    /**
     * The project folder on the device is named by the metadata id.
     */
    private val projectDir = File(Environment.getExternalStorageDirectory(), "$APP_PROJECT_DIRECTORY_NAME/p1")
    private val metadata = metadataJson("p1")
    /**
     * Shaped as UpdateProject.fromJson expects: a project with its record and metadata, plus the
     * metadata again at the top.
     */
    private val update = """{"project": {"record": {"title": "t", "path": "r"}, "name": "Song p1", "path": "$projectDir",
        "availableOnDevice": true, "availableOnDrive": false, "syncInProgress": false, "metadata": $metadata},
        "metadata": $metadata}"""

    init {
        // Must be set before DartSide is built so the app's Drive client reaches the local server.
        System.setProperty("drive.rootUrl", server.rootUrl)
        DriveService.signOut()
        dart = DartSide()
        device = Device(dart)
    }

    @After
    fun stopServer() = server.stop()

    /**
     * The request is sent, run(100) lets the sign-in prompt come up, and only then does the device
     * answer; a null email declines sign-in.
     */
    private fun connect(email: String?): Any? {
        val answer = dart.send("requestDriveConnection")
        dart.run(100)
        device.signIn(email)
        dart.awaitAnswers()
        return answer.value
    }

    private fun uploadSavedProject() {
        connect("someone@example.com")
        // 441 samples, 10 ms of voice, for the project to save.
        File(app.externalCacheDir, "0.pcm").writeBytes(pcm(*IntArray(441) { it }))
        assertEquals(true, dart.argsCall("saveProject", "metadata" to metadata).value)
        // A successful upload answers null.
        assertEquals(null, dart.argsCall("updateDriveProjects", "updateProjects" to arrayListOf(update)).value)
    }

    private fun cloudMetadata() = dart.call("getDriveProjectsMetadata").value

    @Test
    fun connectionFollowsSignInAndLogout() {
        assertEquals(false, dart.call("isDriveConnected").value)
        assertEquals(true, connect("someone@example.com"))
        assertEquals(true, dart.call("isDriveConnected").value)
        assertEquals(true, dart.call("validateDriveConnection").value)
        assertEquals(null, dart.call("requestDriveLogout").value)
        assertEquals(false, dart.call("isDriveConnected").value)
        assertEquals(false, connect(null))
    }

    @Test
    fun uploadedProjectIsListedByItsMetadata() {
        uploadSavedProject()
        val folder = server.all.single { it.name == "p1" }
        // The folder holds the mix named after the project name, the metadata and each voice track
        // as a WAV.
        assertEquals(setOf("Song p1.wav", "metadata.json", "0.pcm.wav"), server.all.filter { folder.id in it.parents }.map { it.name }.toSet())
        assertEquals(listOf(metadata), cloudMetadata())
        uploadSavedProject()
        // A second upload of the same project still lists its metadata only once.
        assertEquals(listOf(metadata), cloudMetadata())
    }

    @Test
    fun downloadedProjectIsLaidOutAsUploaded() {
        uploadSavedProject()
        val saved = projectDir.listFiles()!!.associate { it.name to it.readBytes() }
        // Only the files are deleted, so the download must fill the existing folder again.
        projectDir.listFiles()!!.forEach { it.delete() }
        assertEquals(null, dart.argsCall("updateDeviceProjects", "updateProjects" to arrayListOf(update)).value)
        assertEquals(saved.keys, projectDir.list()!!.toSet())
        saved.forEach { (name, bytes) -> assertArrayEquals(bytes, File(projectDir, name).readBytes()) }
    }

    @Test
    fun downloadSkipsNamesThatLeaveTheProjectFolder() {
        uploadSavedProject()
        val folder = server.all.single { it.name == "p1" }
        // The Drive client adds a file whose name climbs out of the project folder, next to the
        // real uploads.
        DriveService.getDrive(app)!!.files()
            .create(DriveFile().setName("../escaped.txt").setParents(listOf(folder.id)), ByteArrayContent("text/plain", "x".toByteArray()))
            .execute()
        dart.argsCall("updateDeviceProjects", "updateProjects" to arrayListOf(update))
        assertFalse(File(projectDir.parentFile, "escaped.txt").exists())
        // The three uploaded files come back and the escaping name is skipped.
        assertEquals(3, projectDir.list()!!.size)
    }

    @Test
    fun cancelRxDropsAnUploadUnderWay() {
        uploadSavedProject()
        // The disposable count before the upload shows when the new upload has subscribed: the
        // loop waits for it to grow.
        val subscribed = dart.factory.disposable.size()
        val pending = dart.send("updateDriveProjects", mapOf("updateProjects" to arrayListOf(update)))
        while (dart.factory.disposable.size() == subscribed) Thread.sleep(1)
        dart.call("cancelRx", timeoutMs = 3000)
        // Cancelled work never answers the pending call.
        assertFalse(pending.done)
    }

    @Test
    fun deletedProjectLeavesTheCloud() {
        uploadSavedProject()
        assertEquals(true, dart.argsCall("deleteDriveProject", "projectId" to "p1").value)
        assertEquals(emptyList<String>(), cloudMetadata())
        // After the delete, only the backup root folder is left on the server.
        assertEquals(listOf("Topline Android Backup"), server.all.map { it.name })
    }
}
