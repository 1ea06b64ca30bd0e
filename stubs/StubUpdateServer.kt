/*
 * Stand-in for the vendor's update server, which can't be had here: a small working replacement
 * that serves what app/update2/UpdateService.kt calls (POST check-app-update/, POST
 * download-update/, GET config/{APP_TOKEN}) and the files those answers list, on 127.0.0.1.
 * Every answer is computed from a folder of releases (layout in README.md): sizes and SHA-1
 * hashes from the files themselves, the update decided from the version the request reports,
 * and a patch (jbsdiff delta, raw-deflated) when the folder holds the reported version's APK.
 */
package stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import io.sigpipe.jbsdiff.Diff
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.Properties
import java.util.zip.Deflater
import java.util.zip.DeflaterOutputStream

class StubUpdateServer(private val releases: File, port: Int = 0) {
    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val patches = HashMap<String, ByteArray>()

    /** Requests seen, as "METHOD path", so a run can tell what the library asked for. */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    /** Paths listed here answer with their bytes changed, as a corrupted download would. */
    val corruptedPaths: MutableSet<String> = java.util.Collections.synchronizedSet(mutableSetOf())

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange ->
            try {
                route(exchange)
            } catch (e: BadRequest) {
                sendError(exchange, e.status, e.message ?: "bad request")
            } catch (e: Exception) {
                sendError(exchange, 500, e.toString())
            }
        }
    }

    fun start(): StubUpdateServer = apply { server.start() }

    fun stop() = server.stop(0)

    private class BadRequest(val status: Int, message: String) : Exception(message)

    private fun route(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trimStart('/')
        requests += "${exchange.requestMethod} $path"
        when {
            exchange.requestMethod == "POST" && path == "check-app-update/" -> {
                val (release, current) = releaseFor(readRequest(exchange))
                val manifest = manifestOf(release, current)
                val answer = JsonObject().apply {
                    addProperty("versionCode", release.versionCode)
                    addProperty("updateType", release.props.getProperty("updateType", "0").toInt())
                    addProperty("name", release.props.getProperty("name", ""))
                    addProperty("description", release.props.getProperty("description", ""))
                    add("releaseNotes", gson.toJsonTree(release.props.getProperty("releaseNotes", "")
                        .split('|').map { it.trim() }.filter { it.isNotEmpty() }))
                    addProperty("versionName", release.props.getProperty("versionName", ""))
                    addProperty("downloadApkSize", downloadSize(manifest))
                    add("manifest", manifest)
                }
                sendJson(exchange, answer)
            }
            exchange.requestMethod == "POST" && path == "download-update/" -> {
                val (release, current) = releaseFor(readRequest(exchange))
                sendJson(exchange, manifestOf(release, current))
            }
            exchange.requestMethod == "GET" && path.startsWith("config/") -> {
                val tokenDir = tokenDir(path.removePrefix("config/"))
                val shareLink = loadProps(File(tokenDir, "config.properties")).getProperty("shareLink")
                    ?: "${baseUrl}app/${tokenDir.name}"
                sendJson(exchange, JsonObject().apply { addProperty("shareLink", shareLink) })
            }
            exchange.requestMethod == "GET" && path.startsWith("files/") -> {
                val file = File(releases, path.removePrefix("files/")).canonicalFile
                if (!file.path.startsWith(releases.canonicalPath) || !file.isFile) throw BadRequest(404, "no such file")
                sendBytes(exchange, file.readBytes(), path)
            }
            exchange.requestMethod == "GET" && path.startsWith("patches/") -> {
                val bytes = patches[path.removePrefix("patches/")] ?: throw BadRequest(404, "no such patch")
                sendBytes(exchange, bytes, path)
            }
            else -> throw BadRequest(404, "unknown path $path")
        }
    }

    private class Release(val dir: File, val versionCode: Long, val props: Properties)

    private fun readRequest(exchange: HttpExchange): JsonObject = try {
        gson.fromJson(exchange.requestBody.reader().readText(), JsonObject::class.java)
            ?: throw BadRequest(400, "empty body")
    } catch (e: com.google.gson.JsonParseException) {
        throw BadRequest(400, "malformed body")
    }

    /** The newest release for the request's token, and the version the request reports. */
    private fun releaseFor(request: JsonObject): Pair<Release, Long> {
        val token = request.get("appToken")?.takeIf { it.isJsonPrimitive }?.asString
            ?: throw BadRequest(400, "missing appToken")
        val current = request.get("currentVersion")?.takeIf { it.isJsonPrimitive }?.asLong
            ?: throw BadRequest(400, "missing currentVersion")
        val release = versions(tokenDir(token)).lastOrNull() ?: throw BadRequest(404, "no release for app token")
        return release to current
    }

    private fun tokenDir(token: String): File {
        val dir = File(releases, token)
        if (token.isEmpty() || token.contains('/') || !dir.isDirectory) throw BadRequest(404, "unknown app token")
        return dir
    }

    private fun versions(tokenDir: File): List<Release> =
        (tokenDir.listFiles() ?: emptyArray()).mapNotNull { dir ->
            dir.name.toLongOrNull()?.let { Release(dir, it, loadProps(File(dir, "release.properties"))) }
        }.sortedBy { it.versionCode }

    private fun loadProps(file: File) = Properties().apply { if (file.isFile) file.reader().use { load(it) } }

    private fun urlOf(file: File) = baseUrl + "files/" + file.relativeTo(releases).invariantSeparatorsPath

    private fun fileEntry(file: File, name: String) = JsonObject().apply {
        addProperty("size", file.length())
        addProperty("hash", sha1(file.readBytes()))
        addProperty("name", name)
        add("urls", gson.toJsonTree(listOf(urlOf(file))))
    }

    /** The download manifest for [release], with a patch from [current] when its APK is here. */
    private fun manifestOf(release: Release, current: Long): JsonObject {
        val base = File(release.dir, "base.apk")
        if (!base.isFile) throw BadRequest(500, "release ${release.versionCode} has no base.apk")
        val splits = (release.dir.listFiles() ?: emptyArray())
            .filter { it.name.startsWith("split_") && it.name.endsWith(".apk") }.sortedBy { it.name }
        val obbs = (File(release.dir, "obb").listFiles() ?: emptyArray()).filter { it.isFile }.sortedBy { it.name }
        val baseBytes = base.readBytes()
        return JsonObject().apply {
            addProperty("token", release.dir.parentFile.name)
            add("urls", gson.toJsonTree(listOf(urlOf(base))))
            addProperty("hash", sha1(baseBytes))
            addProperty("size", baseBytes.size.toLong())
            add("packageDiffs", gson.toJsonTree(listOfNotNull(patchEntry(release, current, baseBytes))))
            addProperty("installType", release.props.getProperty("installType", "0").toInt())
            addProperty("versionCode", release.versionCode)
            addProperty("isAppBundle", splits.isNotEmpty())
            add("appSplits", gson.toJsonTree(splits.map { fileEntry(it, "-" + it.name.removePrefix("split_").removeSuffix(".apk")) }))
            addProperty("hasAdditionalFiles", obbs.isNotEmpty())
            add("additionalFiles", gson.toJsonTree(obbs.map { fileEntry(it, it.name) }))
            addProperty("installationSize", baseBytes.size + splits.sumOf { it.length() } + obbs.sumOf { it.length() })
        }
    }

    private fun patchEntry(release: Release, current: Long, newBytes: ByteArray): JsonObject? {
        val old = File(File(release.dir.parentFile, current.toString()), "base.apk")
        if (current >= release.versionCode || !old.isFile) return null
        val key = "${release.dir.parentFile.name}/$current/${release.versionCode}"
        val oldBytes = old.readBytes()
        val patch = synchronized(patches) {
            patches.getOrPut(key) {
                val delta = ByteArrayOutputStream().also { Diff.diff(oldBytes, newBytes, it) }.toByteArray()
                val out = ByteArrayOutputStream()
                DeflaterOutputStream(out, Deflater(Deflater.BEST_COMPRESSION, true)).use { it.write(delta) }
                out.toByteArray()
            }
        }
        return JsonObject().apply {
            add("urls", gson.toJsonTree(listOf(baseUrl + "patches/" + key)))
            addProperty("size", patch.size.toLong())
            addProperty("hash", sha1(patch))
            addProperty("upgradeVersionCode", current)
            addProperty("oldVersionHash", sha1(oldBytes))
        }
    }

    /** What the device downloads: the patch in place of the base APK when one is offered. */
    private fun downloadSize(manifest: JsonObject): Long {
        val parts = listOf("appSplits", "additionalFiles").sumOf { key ->
            manifest.getAsJsonArray(key).sumOf { it.asJsonObject.get("size").asLong }
        }
        val patches = manifest.getAsJsonArray("packageDiffs")
        val base = if (patches.size() > 0) patches[0].asJsonObject.get("size").asLong else manifest.get("size").asLong
        return parts + base
    }

    private fun sha1(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-1").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun sendJson(exchange: HttpExchange, body: Any) =
        send(exchange, 200, gson.toJson(body).toByteArray(), "application/json")

    private fun sendBytes(exchange: HttpExchange, bytes: ByteArray, path: String) {
        val body = if (path in corruptedPaths) bytes.copyOf().also { it[it.size / 2] = (it[it.size / 2] + 1).toByte() } else bytes
        send(exchange, 200, body, "application/octet-stream")
    }

    /** Errors carry the body that dto/ErrorResponseDto.kt reads. */
    private fun sendError(exchange: HttpExchange, status: Int, message: String) {
        val body = JsonObject().apply {
            add("properties", JsonObject().apply {
                addProperty("errorMessage", message)
                addProperty("statusCode", status)
            })
        }
        send(exchange, status, gson.toJson(body).toByteArray(), "application/json")
    }

    private fun send(exchange: HttpExchange, status: Int, body: ByteArray, type: String) {
        exchange.responseHeaders.add("Content-Type", type)
        if (exchange.requestMethod == "HEAD") {
            exchange.sendResponseHeaders(status, -1)
        } else {
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        exchange.close()
    }

    companion object {
        /** Runs the server alone: StubUpdateServer <releases folder> <port>. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = StubUpdateServer(File(args[0]), args.getOrNull(1)?.toInt() ?: 0).start()
            println("stub update server on ${server.baseUrl}, releases from ${args[0]}")
        }
    }
}
