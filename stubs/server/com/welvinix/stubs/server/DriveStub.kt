// Local replacement of the Google Drive REST calls that core/network/drive makes (www.googleapis.com): about,
// files generateIds, resumable media upload (start, chunks, status query), file metadata, media download, plus
// files list and delete. Files live in memory, one appDataFolder per Google account. Access tokens are the ones the
// Drive authorization stand-in issues (com.welvinix.stubs.android.StubGoogleAccount), checked by signature,
// expiry and the drive.appdata scope.
package com.welvinix.stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.welvinix.stubs.android.StubGoogleAccount
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Unlike Google Drive, query parameters such as fields, q and pageToken are ignored, lists are
 * never paged, and access tokens are accepted only when signed with the local HMAC key rather than
 * issued by Google.
 */
class DriveStub : HttpHandler {
    private class File(val id: String, val name: String, val mimeType: String, val bytes: ByteArray, val createdAt: Instant)

    private class Upload(val owner: String, val id: String, val name: String, val mimeType: String, val size: Long) {
        val received = ByteArrayOutputStream()
    }

    private class Space {
        val files = LinkedHashMap<String, File>()
        val reserved = HashSet<String>()
    }

    /** Google account subject -> its appDataFolder. */
    private val spaces = HashMap<String, Space>()
    private val uploads = HashMap<String, Upload>()

    /** Quota reported by about; usage is the sum of stored file sizes. */
    @Volatile
    var quotaLimitBytes: Long = 15L * 1024 * 1024 * 1024

    override fun handle(exchange: HttpExchange) {
        try {
            val reply = try {
                val owner = authorize(exchange.bearer())
                synchronized(this) { route(exchange, owner) }
            } catch (error: StubError) {
                Reply(error.status, errorBody(error.status, error.message ?: ""))
            }
            exchange.send(reply.status, reply.body, reply.contentType, reply.headers)
        } finally {
            exchange.close()
        }
    }

    private class Reply(
        val status: Int,
        val body: ByteArray = ByteArray(0),
        val contentType: String = "application/json; charset=UTF-8",
        val headers: Map<String, String> = emptyMap(),
    )

    private fun route(exchange: HttpExchange, owner: String): Reply {
        val space = spaces.getOrPut(owner) { Space() }
        val path = exchange.requestURI.rawPath
        val query = exchange.query()
        val method = exchange.requestMethod
        return when {
            // Google requires the fields parameter on about; here it is not needed, and the same
            // user and storageQuota objects always come back.
            method == "GET" && path == "/drive/v3/about" -> json(
                buildJsonObject {
                    putJsonObject("user") { put("permissionId", permissionId(owner)) }
                    putJsonObject("storageQuota") {
                        put("limit", quotaLimitBytes.toString())
                        put("usage", space.files.values.sumOf { it.bytes.size.toLong() }.toString())
                    }
                },
            )
            method == "GET" && path == "/drive/v3/files/generateIds" -> {
                // Google also generates ids for the drive space; only appDataFolder is accepted
                // here.
                if (query["space"] != "appDataFolder") throw StubError(400, "", "Only appDataFolder is supported")
                val count = query["count"]?.toIntOrNull()?.takeIf { it in 1..1000 } ?: 10
                val ids = List(count) { StubIds.alphanumeric(33, ID_ALPHABET) }
                space.reserved += ids
                json(
                    buildJsonObject {
                        put("kind", "drive#generatedIds")
                        put("space", "appDataFolder")
                        putJsonArray("ids") { ids.forEach { add(JsonPrimitive(it)) } }
                    },
                )
            }
            method == "GET" && path == "/drive/v3/files" -> json(
                buildJsonObject {
                    put("kind", "drive#fileList")
                    putJsonArray("files") {
                        // All files come in one page with size and createdTime, where Google by
                        // default gives only a few fields such as id, name and mimeType.
                        space.files.values.forEach { file ->
                            addJsonObject {
                                put("id", file.id)
                                put("name", file.name)
                                put("mimeType", file.mimeType)
                                put("size", file.bytes.size.toString())
                                put("createdTime", file.createdAt.toString())
                            }
                        }
                    }
                },
            )
            method == "GET" && path.startsWith("/drive/v3/files/") -> {
                val file = space.files[path.removePrefix("/drive/v3/files/")] ?: throw StubError(404, "", "File not found")
                if (query["alt"] == "media") {
                    Reply(200, file.bytes, "application/octet-stream")
                } else {
                    json(metadata(file))
                }
            }
            method == "DELETE" && path.startsWith("/drive/v3/files/") -> {
                space.files.remove(path.removePrefix("/drive/v3/files/")) ?: throw StubError(404, "", "File not found")
                Reply(204)
            }
            method == "POST" && path == "/upload/drive/v3/files" && query["uploadType"] == "resumable" ->
                startUpload(exchange, owner, space)
            method == "PUT" && path == "/upload/drive/v3/files" -> putChunk(exchange, owner, space, query["upload_id"])
            else -> throw StubError(404, "", "Not found")
        }
    }

    private fun startUpload(exchange: HttpExchange, owner: String, space: Space): Reply {
        val body = try {
            Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject
        } catch (e: Exception) {
            throw StubError(400, "", "Invalid metadata")
        }
        // Google treats X-Upload-Content-Length as optional; here a missing one is a 400.
        val size = exchange.requestHeaders.getFirst("X-Upload-Content-Length")?.toLongOrNull()
            ?: throw StubError(400, "", "X-Upload-Content-Length required")
        val id = (body["id"] as? JsonPrimitive)?.content ?: StubIds.alphanumeric(33, ID_ALPHABET)
        val parents = body["parents"]?.let { element -> (element as? JsonArray)?.map { it.jsonPrimitive.content } }
        // Google also accepts My Drive, another folder or no parents at all; here parents must be
        // exactly appDataFolder.
        if (parents != listOf("appDataFolder")) throw StubError(400, "", "Files must be created in appDataFolder")
        // A caller-chosen id must come from generateIds and may be used once.
        if (space.files.containsKey(id)) throw StubError(409, "", "A file with this id already exists")
        if (body["id"] != null && id !in space.reserved) throw StubError(400, "", "The id was not generated for this user")
        val uploadId = StubIds.token(24)
        uploads[uploadId] = Upload(
            owner,
            id,
            (body["name"] as? JsonPrimitive)?.content ?: id,
            (body["mimeType"] as? JsonPrimitive)?.content ?: "application/octet-stream",
            size,
        )
        // The session URL names Google's host: the app checks it; its connection factory brings it here.
        return Reply(
            200,
            headers = mapOf("Location" to "https://www.googleapis.com/upload/drive/v3/files?uploadType=resumable&upload_id=$uploadId"),
        )
    }

    private fun putChunk(exchange: HttpExchange, owner: String, space: Space, uploadId: String?): Reply {
        val upload = uploadId?.let(uploads::get)?.takeIf { it.owner == owner } ?: throw StubError(404, "", "Upload session not found")
        val bytes = exchange.requestBody.readBytes()
        val range = exchange.requestHeaders.getFirst("Content-Range") ?: throw StubError(400, "", "Content-Range required")
        val status = Regex("^bytes \\*/([0-9]+)$").matchEntire(range)
        if (status == null) {
            val match = Regex("^bytes ([0-9]+)-([0-9]+)/([0-9]+)$").matchEntire(range) ?: throw StubError(400, "", "Bad Content-Range")
            val (first, last, total) = match.destructured
            // Google requires chunks other than the last to be multiples of 256 KiB; no such check
            // is made here.
            if (total.toLong() != upload.size || last.toLong() - first.toLong() + 1 != bytes.size.toLong() || last.toLong() >= upload.size) {
                throw StubError(400, "", "Content-Range does not match the upload")
            }
            // A chunk that doesn't start where the stored bytes end is refused; the reply tells where to go on.
            if (first.toLong() == upload.received.size().toLong()) upload.received.write(bytes)
        } else if (status.groupValues[1].toLong() != upload.size) {
            throw StubError(400, "", "Content-Range does not match the upload")
        }
        val stored = upload.received.size().toLong()
        if (stored < upload.size) {
            return Reply(308, headers = if (stored == 0L) emptyMap() else mapOf("Range" to "bytes=0-${stored - 1}"))
        }
        val file = space.files[upload.id] ?: File(upload.id, upload.name, upload.mimeType, upload.received.toByteArray(), Instant.now())
            .also {
                space.files[it.id] = it
                space.reserved -= it.id
            }
        uploads.remove(uploadId)
        return json(
            buildJsonObject {
                put("id", file.id)
                put("size", file.bytes.size.toString())
                put("sha256Checksum", sha256(file.bytes).hex())
            },
        )
    }

    private fun metadata(file: File) = buildJsonObject {
        put("id", file.id)
        put("name", file.name)
        put("size", file.bytes.size.toString())
        put("sha256Checksum", sha256(file.bytes).hex())
        putJsonArray("spaces") { add(JsonPrimitive("appDataFolder")) }
        put("trashed", false)
    }

    /** Returns the Google account subject of a valid token with the drive.appdata scope. */
    private fun authorize(bearer: String?): String {
        val parts = bearer?.removePrefix("ya29.")?.split('.')
        if (bearer == null || !bearer.startsWith("ya29.") || parts == null || parts.size != 2) {
            throw StubError(401, "", "Request had invalid authentication credentials.")
        }
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(StubGoogleAccount.SIGNING_KEY.toByteArray(), "HmacSHA256")) }
        val claims = runCatching {
            check(base64Url(mac.doFinal("drive:${parts[0]}".toByteArray())) == parts[1])
            Json.parseToJsonElement(Base64.getUrlDecoder().decode(parts[0]).decodeToString()).jsonObject
        }.getOrNull()
        if (claims == null || (claims["exp"]?.jsonPrimitive?.longOrNull ?: 0) <= Instant.now().epochSecond) {
            throw StubError(401, "", "Request had invalid authentication credentials.")
        }
        if (APP_DATA_SCOPE !in claims["scope"]?.jsonPrimitive?.content.orEmpty().split(' ')) {
            throw StubError(403, "", "Request had insufficient authentication scopes.")
        }
        return claims["sub"]!!.jsonPrimitive.content
    }

    private fun permissionId(owner: String) = base64Url(sha256("permission:$owner".toByteArray())).take(20)

    private fun json(body: JsonObject) = Reply(200, body.toString().toByteArray())

    /**
     * Google's error bodies also carry an errors array; only code and message are sent here.
     */
    private fun errorBody(status: Int, message: String) = buildJsonObject {
        putJsonObject("error") {
            put("code", status)
            put("message", message)
        }
    }.toString().toByteArray()

    /** Files of an account's appDataFolder, for tests: id -> bytes. */
    @Synchronized
    fun files(subject: String = StubGoogleAccount.SUBJECT): Map<String, ByteArray> =
        spaces[subject]?.files?.mapValues { it.value.bytes }.orEmpty()

    private companion object {
        const val APP_DATA_SCOPE = "https://www.googleapis.com/auth/drive.appdata"
        const val ID_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_-"
    }
}
