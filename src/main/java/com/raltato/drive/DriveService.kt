package com.raltato.drive

import android.accounts.Account
import android.content.Context
import android.content.Intent
import android.util.Log
import com.raltato.constants.MimeType
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.Scopes
import com.google.api.client.extensions.android.http.AndroidHttp
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.http.FileContent
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.drive.Drive
import com.google.api.services.drive.model.File
import java.io.ByteArrayOutputStream

/**
 * Holds one cached Drive client for the whole process. Every call goes through getDrive, which
 * builds the client on demand from the last signed-in Google account.
 */
object DriveService {

    // Cloud data
    private const val PROJECT_NAME = "Topline"
    private const val APP_FOLDER_NAME = "$PROJECT_NAME Android Backup"
    private const val DRIVE_FOLDER_MIME_TYPE = "application/vnd.google-apps.folder"

    // Query params
    private const val QUERY_NOT_IN_TRASH = "trashed=false"
    private const val QUERY_AND = "and"
    private const val QUERY_NAME_IS_METADATA_JSON = "name='metadata.json'"
    private const val QUERY_MIME_TYPE_FOLDER = "mimeType='$DRIVE_FOLDER_MIME_TYPE'"

    // Drive service for communication
    private var drive: Drive? = null

    /**
     * Gets cloud folder from Drive if it exists using given name. For given parent cloud folder id.
     *
     * @param context
     * @param folderName is of type [String]
     * @param parentId is of type [String]
     * @return Folder as type [File] matching params
     */
    @Suppress("SameParameterValue")
    private fun getFolder(context: Context, folderName: String, parentId: String? = null): File? {
        getDrive(context)?.let { driveService ->
            var query = ""

            // Build query
            if (parentId != null) {
                query += "$QUERY_NOT_IN_TRASH $QUERY_AND parents='$parentId'"
            } else {
                // Without a parent the search covers every folder this app can see, not only the
                // root.
                query += QUERY_NOT_IN_TRASH
            }
            query += " $QUERY_AND name='$folderName' $QUERY_AND $QUERY_MIME_TYPE_FOLDER"

            // Try to retrieve folder
            try {
                // Only the first match is returned, so with duplicate names the result depends on
                // list order. On failure this returns null, so callers cannot tell "not found"
                // from "request failed".
                return driveService.files().list().setQ(query).execute().files.firstOrNull()
            } catch (e: Exception) {
                Log.e("DriveService", "getFolder ${e.message}")
            }
        }

        return null
    }

    /**
     * Initialize current DriveService using a sign-in [result] of type [Intent] on Drive [drive].
     *
     * @param result of type [Intent]
     */
    @Suppress("DEPRECATION")
    fun handleSignIn(context: Context, result: Intent, completeCallback: () -> Unit = {}) {
        // On success the client is force-rebuilt, so a newly chosen account replaces the cached
        // one. The callback then runs only if the account is non-null. On failure it always runs.
        GoogleSignIn.getSignedInAccountFromIntent(result)
            .addOnSuccessListener { acct: GoogleSignInAccount ->
                refreshDriveIfNeeded(context, acct.account, completeCallback, true)
            }
            .addOnFailureListener { exception: Exception ->
                completeCallback()
                Log.e("DriveService", "handleSignIn failure: ${exception.message}")
            }
    }

    /**
     * Signs out from Drive [drive].
     */
    fun signOut() {
        // This only drops the cached client. Google sign-in stays as it is, so the next getDrive
        // rebuilds the client from the last signed-in account.
        drive = null
    }

    /**
     * Gets the Drive [drive] object.
     *
     * @param context
     * @return Instance of [Drive] if set
     */
    fun getDrive(context: Context): Drive? {
        // Once a client is cached it is returned even if no account is signed in any more.
        refreshDriveIfNeeded(context, GoogleSignIn.getLastSignedInAccount(context)?.account)
        return drive
    }

    /**
     * Refresh DriveService with account and credentials obtained after OAuth sign in with Google.
     *
     * @param context
     * @param account
     * @param forceRefresh
     */
    private fun refreshDriveIfNeeded(
        context: Context,
        account: Account?,
        completeCallback: () -> Unit = {},
        forceRefresh: Boolean = false,
    ) {
        // The client is rebuilt only when forced or absent, and only with an account.
        // completeCallback fires only on a rebuild.
        if ((forceRefresh || drive == null) && account != null) {
            // The DRIVE_FILE scope limits queries and downloads to files this app created or
            // opened.
            val credential = GoogleAccountCredential.usingOAuth2(
                context,
                setOf(Scopes.DRIVE_FILE)
            )
            credential.selectedAccount = account
            drive = Drive.Builder(
                AndroidHttp.newCompatibleTransport(),
                GsonFactory(),
                credential
            )
                .setApplicationName(PROJECT_NAME)
                // The "drive.rootUrl" system property points the client at another Drive server.
                .setRootUrl(System.getProperty("drive.rootUrl", Drive.DEFAULT_ROOT_URL))
                .build()
            completeCallback()
        }
    }

    /**
     * Sends all files of [directory] to the cloud project folder of [projectId].
     *
     * @param appFolderId is the root folder, of type [String]
     * @param projectId is the project id, of type [String]
     * @param directory of type [java.io.File]
     */
    fun sendProjectFiles(
        context: Context,
        appFolderId: String,
        projectId: String,
        directory: java.io.File) {
        // Get cloud project folder to send files to
        getProjectAsFile(context, appFolderId, projectId)?.let { driveFile ->
            // Send all files from project directory one by one
            directory.listFiles().iterator().forEach { projectFile ->
                sendSingleFile(context, driveFile.id, projectFile)
            }
        }
    }

    /**
     * Sends [projectFile] of type [java.io.File] on cloud project folder [cloudProjectFolderId] on drive [drive].
     *
     * @param cloudProjectFolderId of type [String]
     * @param projectFile of type [java.io.File]
     */
    private fun sendSingleFile(context: Context, cloudProjectFolderId: String, projectFile: java.io.File) {
        getDrive(context)?.let { driveService ->
            // Prepare cloud file with meta data
            val fileMetadata = File()
            // create always adds a new file. A same-named file already in the folder is kept, so
            // repeated sends leave several copies.
            fileMetadata.name = projectFile.name
            fileMetadata.parents = listOf(cloudProjectFolderId)

            // Get file content type
            val mediaContent = FileContent(MimeType.fromFile(projectFile), projectFile)

            // Send file
            try {
                // Failures are logged per file, and the remaining files are still sent.
                driveService.files().create(fileMetadata, mediaContent).setFields("id").execute()
            } catch (e: Exception) {
                Log.e("DriveService", "sendSingleFile error ${e.message}")
            }
        }
    }

    /**
     * Attempts to create project as folder in [drive].
     *
     * @param appFolderId is the root folder, of type [String]
     * @param projectId is the project id, of type [String]
     * @return the id of the created drive folder, of type [String]
     */
    fun createProject(context: Context, appFolderId: String, projectId: String): String? {
        getDrive(context)?.let { driveService ->
            val folderMeta = File()
            folderMeta.name = projectId
            folderMeta.mimeType = DRIVE_FOLDER_MIME_TYPE
            folderMeta.parents = listOf(appFolderId)
            // This does not check for an existing folder, and exceptions reach the caller. Calling
            // it twice makes two same-named folders, and getFolder then picks one.
            return driveService.files().create(folderMeta).execute().id
        }

        return null
    }

    /**
     * Tries to get cloud project folder.
     *
     * @param parentId is the root folder, of type [String]
     * @param projectId is the project id, of type [String]
     * @return the drive project as type [File]
     */
    fun getProjectAsFile(context: Context, parentId: String, projectId: String): File? {
        getDrive(context)?.let {
            return getFolder(context, projectId, parentId)
        }

        return null
    }

    /**
     * Deletes cloud project in main app folder.
     *
     * @param parentId is the root folder, of type [String]
     * @param projectId is the project id, of type [String]
     */
    fun deleteProject(context: Context, parentId: String, projectId: String) {
        // Drive's delete removes the folder permanently, bypassing trash. Nothing happens when the
        // project is not found. Errors propagate.
        getDrive(context)?.let { driveService ->
            getProjectAsFile(context, parentId, projectId)?.let { projectFile ->
                driveService.files().delete(projectFile.id).execute()
            }
        }
    }

    /**
     * Downloads the metadata JSON of every cloud project as text.
     *
     * @param appFolderId
     * @return List of metadata JSON strings
     */
    fun getProjectsMetadataJson(context: Context, appFolderId: String): List<String> {
        getDrive(context)?.let { driveService ->
            val metadataJson = mutableListOf<String>()
            // Any failure discards entries already read and returns an empty list.
            try {
                // Get the cloud drive project and read its metadata
                getProjectsAsDriveFiles(context, appFolderId).forEach { cloudProjectDriveFile ->
                    val query = driveService
                        .files()
                        .list()
                        .setQ("$QUERY_NOT_IN_TRASH $QUERY_AND parents='${cloudProjectDriveFile.id}' $QUERY_AND $QUERY_NAME_IS_METADATA_JSON")
                        .execute()
                        .files

                    // Projects without a metadata.json are skipped. With several, only the first
                    // is read.
                    query.firstOrNull()?.let {
                        val outputStream = ByteArrayOutputStream()

                        driveService.files().get(it.id).executeMediaAndDownloadTo(outputStream)

                        // The bytes are decoded with the platform default charset, which is UTF-8
                        // on Android.
                        val json = outputStream.toString()

                        metadataJson.add(json)
                    }
                }

                return metadataJson
            } catch (e: Exception) {
                Log.e("DriveService", "getProjectsMetadataJson error ${e.message}")
            }
        }

        return emptyList()
    }

    /**
     * Will return all your cloud projects by looking for the main app folder on drive [driveService].
     *
     * @return List of project folders as type [File]
     */
    private fun getProjectsAsDriveFiles(context: Context, appFolderId: String): List<File> {
        getDrive(context)?.let { driveService ->
            return driveService
                .files()
                .list()
                .setQ("parents='$appFolderId'")
                .execute()
                .files
        }

        return emptyList()
    }

    /**
     * Downloads the files of the cloud project folder into [projectDirectory].
     *
     * @param appFolderId is the root folder, of type [String]
     * @param projectId is the project id, of type [String]
     */
    fun fetchProject(context: Context, appFolderId: String, projectId: String, projectDirectory: java.io.File) {

        getDrive(context)?.let { driveService ->
            // Get cloud project folder
            getProjectAsFile(context, appFolderId, projectId)?.let { projectFolder ->
                // Get cloud project files
                val query = "$QUERY_NOT_IN_TRASH $QUERY_AND parents='${projectFolder.id}'"
                // Errors while listing propagate. Errors for a single file are logged inside the
                // loop, and the loop moves on.
                driveService
                    .files()
                    .list()
                    .setQ(query)
                    .execute()
                    .files
                    .iterator()
                    .forEach { cloudFile ->
                        // Download cloud file
                        ByteArrayOutputStream().use { outputStream ->
                            try {
                                // Names come from Drive. Any name that resolves outside
                                // projectDirectory, such as "../x", is skipped before downloading.
                                val localFile = resolveInDirectory(projectDirectory, cloudFile.name)
                                if (localFile == null) {
                                    Log.e("DriveService", "fetchProject skipped file ${cloudFile.name}")
                                } else {
                                    driveService.files().get(cloudFile.id).executeMediaAndDownloadTo(outputStream)
                                    // The whole file is buffered in memory, and any existing local
                                    // file is overwritten.
                                    localFile.writeBytes(
                                        outputStream.toByteArray()
                                    )
                                }
                            } catch (e: Exception) {
                                Log.e("DriveService", "fetchProject error ${e.message}")
                            }
                        }
                    }
            }
        }
    }

    /**
     * Resolves [name] inside [directory], or null if the result would lie outside of it.
     */
    private fun resolveInDirectory(directory: java.io.File, name: String?): java.io.File? {
        // An empty name would resolve to the directory itself.
        if (name.isNullOrEmpty()) return null
        val base = directory.canonicalFile
        // Resolving the canonical path collapses "." and ".." and follows symlinks. For example,
        // /data/p with "../q/a" gives /data/q/a and is rejected, while "a/b" gives /data/p/a/b and
        // is accepted.
        val target = java.io.File("${directory.absolutePath}/$name").canonicalFile
        // The trailing separator stops a sibling such as /data/p2/x from passing the check against
        // base /data/p.
        val prefix = if (base.path.endsWith(java.io.File.separator)) base.path else base.path + java.io.File.separator
        return if (target.path.startsWith(prefix)) target else null
    }

    /**
     * Fetches the cloud main app folder id as [String] if it exists.
     *
     * @return cloud main app folder id as [String]
     */
    fun getAppFolderId(context: Context): String? {
        // This matches by name anywhere the app can see, not only at the root.
        return getFolder(context, APP_FOLDER_NAME)?.id
    }

    /**
     * Attempts to create the main app folder on drive [drive].
     *
     * @return the id of the created folder as [String]
     */
    fun createAppFolder(context: Context): String? {
        // The folder is created with no parent, so it lands at the Drive root. No existing folder
        // is checked, so callers should try getAppFolderId first.
        getDrive(context)?.let { driveService ->
            val meta = File()
            meta.name = APP_FOLDER_NAME
            meta.mimeType = DRIVE_FOLDER_MIME_TYPE

            try {
                return driveService
                    .files()
                    .create(meta)
                    .setFields("id")
                    .execute()
                    .id
            } catch (e: Exception) {
                Log.e("DriveService", "createAppFolder ${e.message}")
            }
        }

        return null
    }
}
