// Stand-in for the maker's update server, which can't be had: a small working replacement that
// answers from a releases file and a folder of release files.
package stubs

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.response.respond
import io.ktor.server.response.respondFile
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.io.File
import java.security.MessageDigest
import uk.co.norviria.updater.UpdateDetails
import uk.co.norviria.updater.UpdateDetails.Companion.versionStringToInt

/**
 * Serves `<app>_updates?version=V` (every release of the app newer than V), `<app>_update?version=V`
 * (the newest release) and `files/<name>` (or `files?name=<name>`). [dataDir] holds `releases.tsv`
 * and the release files; each line of `releases.tsv` is: app, userTrack, version, mandatory, file
 * name, release notes, separated by tabs.
 */
class UpdateServer(private val port: Int, private val dataDir: File) {
    private data class Release(
        val app: String, val userTrack: String, val version: String,
        val mandatory: Boolean, val file: String, val notes: String
    )

    private fun releases(app: String): List<Release> =
        File(dataDir, "releases.tsv").readLines()
            .filter { it.isNotBlank() && !it.startsWith("#") }
            .map { it.split('\t') }
            .map { Release(it[0], it[1], it[2], it[3].toBoolean(), it[4], it.getOrElse(5) { "" }) }
            .filter { it.app == app }
            .sortedBy { versionStringToInt(it.version) }

    private fun details(r: Release, currentVersion: String) = UpdateDetails(
        userTrack = r.userTrack,
        latestVersion = r.version,
        requiresUpdate = versionStringToInt(r.version) > versionStringToInt(currentVersion),
        mandatory = r.mandatory,
        downloadUrl = "http://localhost:$port/files/${r.file}",
        checksum = MessageDigest.getInstance("SHA-256").digest(File(dataDir, r.file).readBytes())
            .joinToString("") { "%02x".format(it) },
        releaseNotes = r.notes
    )

    fun start(): EmbeddedServer<*, *> = embeddedServer(CIO, port = port, host = "localhost") {
        routing {
            get("/files/{name?}") {
                val file = File(dataDir, call.parameters["name"] ?: "")
                if (file.isFile) call.respondFile(file) else call.respond(HttpStatusCode.NotFound)
            }
            get("/{endpoint}") {
                val endpoint = call.parameters["endpoint"]!!
                val version = call.request.queryParameters["version"] ?: "0"
                val app = endpoint.removeSuffix("_updates").removeSuffix("_update")
                val all = releases(app)
                val body = when {
                    all.isEmpty() || app == endpoint -> null
                    endpoint.endsWith("_updates") -> Json.encodeToString(
                        all.map { details(it, version) }.filter { it.requiresUpdate })
                    else -> Json.encodeToString(details(all.last(), version))
                }
                if (body == null) call.respond(HttpStatusCode.NotFound)
                else call.respondText(body, ContentType.Application.Json)
            }
        }
    }.start(wait = false)
}

/** Arguments: port, data folder. */
fun main(args: Array<String>) {
    UpdateServer(args[0].toInt(), File(args[1])).start()
    Thread.currentThread().join()
}
