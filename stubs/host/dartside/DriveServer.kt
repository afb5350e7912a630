// Replacement for Google Drive, a server that can't be had here: the Drive v3 endpoints that the
// served client uses for this app (list with q, create, resumable upload, download, delete), with
// files kept in memory by id. It listens on 127.0.0.1 and takes the sign-in stand-in's token.
package dartside

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.zip.GZIPInputStream

/**
 * Serves a Drive v3-shaped HTTP API from memory: start binds a free loopback port, each request is
 * handled under the lock on files, and handle routes by method and path to list, metadata,
 * download, delete, create or a two-step resumable upload, whose file waits in uploads until its
 * last byte arrives. Unlike Drive, any Bearer token is accepted.
 */
class DriveServer {
    class DriveFile(val id: String, val name: String, val mimeType: String, val parents: List<String>) {
        var bytes = ByteArray(0)

        fun json() = JSONObject().put("id", id).put("name", name).put("mimeType", mimeType)
            .put("parents", JSONArray(parents)).put("size", bytes.size.toString())
    }

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val files = LinkedHashMap<String, DriveFile>()
    private val uploads = HashMap<String, DriveFile>()
    private var nextId = 1

    val rootUrl get() = "http://127.0.0.1:${server.address.port}/"

    /** The files it holds now. */
    val all: List<DriveFile> get() = synchronized(files) { files.values.toList() }

    fun start() = apply {
        server.createContext("/") { exchange ->
            exchange.use {
                try {
                    synchronized(files) { handle(it) }
                } catch (e: Exception) {
                    reply(it, 500, error(500, e.toString()))
                }
            }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        if (exchange.requestHeaders.getFirst("Authorization")?.startsWith("Bearer ") != true) {
            return reply(exchange, 401, error(401, "Login Required"))
        }
        val path = exchange.requestURI.rawPath
        val query = (exchange.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val id = path.removePrefix("/drive/v3/files/").takeIf { it != path }?.let { URLDecoder.decode(it, "UTF-8") }
        when {
            exchange.requestMethod == "GET" && path == "/drive/v3/files" -> {
                // Clauses are joined with and; unlike Drive, any key other than trashed, name,
                // mimeType or parents throws and is answered as a 500, and trashed=false matches
                // every file because this server has no trash.
                val found = files.values.filter { matches(it, query["q"] ?: "") }
                // Unlike Drive, the fields parameter is ignored: each listed file always carries
                // id, name, mimeType, parents and size.
                reply(exchange, 200, JSONObject().put("files", JSONArray(found.map { it.json() })).toString())
            }
            exchange.requestMethod == "GET" && id != null -> {
                val file = files[id] ?: return reply(exchange, 404, error(404, "File not found: $id"))
                if (query["alt"] == "media") reply(exchange, 200, file.bytes) else reply(exchange, 200, file.json().toString())
            }
            exchange.requestMethod == "DELETE" && id != null -> {
                if (files[id] == null) return reply(exchange, 404, error(404, "File not found: $id"))
                delete(id)
                reply(exchange, 204, ByteArray(0))
            }
            exchange.requestMethod == "POST" && path == "/drive/v3/files" -> {
                val file = create(JSONObject(body(exchange).decodeToString()))
                reply(exchange, 200, file.json().toString())
            }
            exchange.requestMethod == "POST" && path == "/upload/drive/v3/files" && query["uploadType"] == "resumable" -> {
                val metadata = JSONObject(body(exchange).decodeToString())
                val file = describe(metadata, exchange.requestHeaders.getFirst("X-Upload-Content-Type"))
                uploads[file.id] = file
                exchange.responseHeaders.add("Location", "${rootUrl}upload/drive/v3/files?uploadType=resumable&upload_id=${file.id}")
                reply(exchange, 200, ByteArray(0))
            }
            exchange.requestMethod == "PUT" && path == "/upload/drive/v3/files" -> upload(exchange, query["upload_id"])
            else -> reply(exchange, 404, error(404, "No such endpoint: ${exchange.requestMethod} $path"))
        }
    }

    /** One chunk of a resumable upload; the file is stored once its last byte came. */
    private fun upload(exchange: HttpExchange, uploadId: String?) {
        val file = uploads[uploadId] ?: return reply(exchange, 404, error(404, "No such upload: $uploadId"))
        val chunk = body(exchange)
        val range = exchange.requestHeaders.getFirst("Content-Range") ?: "bytes */${chunk.size}"
        val total = range.substringAfter('/').toIntOrNull()
        file.bytes += chunk
        if (total == null || file.bytes.size < total) {
            exchange.responseHeaders.add("Range", "bytes=0-${file.bytes.size - 1}")
            return reply(exchange, 308, ByteArray(0))
        }
        uploads.remove(uploadId)
        files[file.id] = file
        reply(exchange, 200, file.json().toString())
    }

    private fun describe(metadata: JSONObject, contentType: String?): DriveFile {
        val parents = metadata.optJSONArray("parents")?.let { array -> List(array.length()) { array.getString(it) } } ?: emptyList()
        return DriveFile("${nextId++}", metadata.optString("name"), metadata.optString("mimeType", contentType ?: ""), parents)
    }

    private fun create(metadata: JSONObject) = describe(metadata, null).also { files[it.id] = it }

    /** Deletes a file and, for a folder, everything in it. */
    private fun delete(id: String) {
        files.remove(id)
        files.values.filter { id in it.parents }.map { it.id }.forEach(::delete)
    }

    /** Whether [file] meets each clause of [q]: trashed=false, name=, mimeType=, parents=. */
    private fun matches(file: DriveFile, q: String): Boolean = q.split(" and ").map { it.trim() }.filter { it.isNotEmpty() }.all { clause ->
        val key = clause.substringBefore('=').trim()
        val value = clause.substringAfter('=').trim().removeSurrounding("'")
        when (key) {
            "trashed" -> value == "false"
            "name" -> file.name == value
            "mimeType" -> file.mimeType == value
            "parents" -> value in file.parents
            else -> throw IllegalArgumentException("Unsupported query: $clause")
        }
    }

    private fun body(exchange: HttpExchange): ByteArray {
        val gzip = exchange.requestHeaders.getFirst("Content-Encoding") == "gzip"
        return (if (gzip) GZIPInputStream(exchange.requestBody) else exchange.requestBody).readBytes()
    }

    private fun error(code: Int, message: String) =
        JSONObject().put("error", JSONObject().put("code", code).put("message", message)).toString()

    private fun reply(exchange: HttpExchange, status: Int, body: String) {
        exchange.responseHeaders.add("Content-Type", "application/json; charset=UTF-8")
        reply(exchange, status, body.toByteArray())
    }

    private fun reply(exchange: HttpExchange, status: Int, body: ByteArray) {
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) exchange.responseBody.write(body)
    }
}
