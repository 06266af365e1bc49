/*
 * Checks a server for app updates, then downloads, verifies and launches an installer for Windows,
 * macOS or Linux before exiting the app. checkForUpdate asks UpdaterApi, which init builds on a
 * client whose base URL is url, and publishes the answer through updateDetailsFlow. installUpdate
 * picks a platform path from the UpdateDetails flags. Each path streams the file into
 * appSettingsFolder() with downloadUpdate, which hashes it with SHA-256 while writing, and
 * compares the hash with the expected checksum. Windows adds Authenticode checks against subjectCN
 * and thumbprint; rejected files are deleted, and caught exceptions are also posted to
 * updateDetailsFlow as a failure.
 */
package uk.co.norviria.updater

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.Url
import io.ktor.http.hostWithPort
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import io.ktor.utils.io.readAvailable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import java.io.File
import java.security.MessageDigest
import kotlin.system.exitProcess
import uk.co.norviria.common.app.appSettingsFolder
import uk.co.norviria.common.log.Log

/**
 * url is the base address for update checks; subjectCN and thumbprint are the certificate values a
 * Windows installer's signature must match in steps 4 and 5.
 */
class AppUpdater(
    val url: String,
    val subjectCN: String,
    val thumbprint: String
) {
    private val authenticodeVerifier = AuthenticodeVerifier()
    /**
     * Starts as null until checkForUpdate posts a Result. Later it holds either that result or a
     * failure that a platform install path wrote when it caught an exception.
     */
    private val _updateDetailsFlow = MutableStateFlow<Result<List<UpdateDetails>>?>(null)
    val updateDetailsFlow: StateFlow<Result<List<UpdateDetails>>?> = _updateDetailsFlow.asStateFlow()
    val updateCheckApi: UpdaterApi
    val updateCheckClient: HttpClient

    /**
     * Both clients are built here, so a bad url makes the constructor throw. The failure is logged
     * and posted to the flow before the exception is rethrown.
     */
    init {
        try {
            updateCheckClient = createHttpClient(url)
            updateCheckApi = UpdaterApi(updateCheckClient)
        } catch (e: Exception) {
            val message = "Update installation failed: ${e.message}"
            Log.error(e, message)
            _updateDetailsFlow.value = Result.failure(Exception(message))
            throw e
        }
    }

    /**
     * The Result from UpdaterApi is published unchanged, success or failure. Each entry in a
     * successful list is logged first, so an empty list logs nothing but is still published as a
     * success.
     */
    suspend fun checkForUpdate(appName: String, version: String) {
        Log.info ("Checking for App update from version $version")
        val result = updateCheckApi.checkForUpdates(appName, version)
        if (result.isSuccess) {
            result.getOrThrow().forEach { ud ->
                Log.debug("Later version is ${ud.latestVersion} Update mandatory: ${ud.mandatory}" )
            }
        }
        _updateDetailsFlow.value = result
    }

    /**
     * Requests from this client that give no host of their own are sent relative to updateUrl. The
     * Json settings keep parsing tolerant: unknown keys are dropped, malformed-looking input is
     * accepted in lenient mode, and unusable values fall back to property defaults.
     */
    fun createHttpClient(updateUrl: String) = HttpClient {
        install(ContentNegotiation) {
            json(
                Json {
                    encodeDefaults = true
                    isLenient = true
                    coerceInputValues = true
                    ignoreUnknownKeys = true
                }
            )
        }
        defaultRequest {
            url(updateUrl)
        }
    }

    /**
     * Flags are tested in the order Windows, macOS, Linux, so if more than one is set the first
     * match wins. If none is set, nothing is downloaded and a failure naming the URL is returned.
     */
    suspend fun installUpdate(ud:UpdateDetails, onProgress: (Long, Long) -> Unit) : Result<Unit> {
        return when {
            ud.isWindows -> installUpdateWindows(ud,onProgress)
            ud.isMacOs -> installUpdateMacOs(ud,onProgress)
            ud.isLinux -> installUpdateLinux(ud,onProgress)
            else -> Result.failure(IllegalArgumentException("Unsupported update: ${ud.downloadUrl}"))
        }
    }

    private suspend fun installUpdateWindows(
        ud: UpdateDetails,
        onProgress: (Long, Long) -> Unit
    ) : Result<Unit> {
        return try {

            // The file name is the last segment of the still-encoded path. For example,
            // "/releases/app-2.1.msi" has its last '/' at index 9, giving "app-2.1.msi", and
            // "/releases/" gives an empty name that is rejected below. Percent-escapes such as %20
            // stay in the saved name.
            val completeUrl = Url(ud.downloadUrl)
            val filename = completeUrl.encodedPath.substring(completeUrl.encodedPath.lastIndexOf('/') + 1)
            if (filename.isBlank()) {
                return Result.failure(IllegalArgumentException("Update filename is blank"))
            }
            val saveDir = appSettingsFolder()
            val destinationFile = saveDir.resolve(filename).toFile()
            Log.info("Starting update installation...")
            // Step 1: Download the file
            Log.info("Step 1: Downloading file...")
            val downloadResult = downloadUpdate(
                completeUrl,
                destinationFile,
                onProgress
            )
            // Whatever downloadUpdate managed to write is removed before the failure is passed on,
            // so a half-written file is not left in the settings folder.
            if (downloadResult.isFailure) {
                destinationFile.delete()
                return Result.failure(downloadResult.exceptionOrNull()!!)
            }

            // Step 2: Verify checksum
            Log.info("Step 2: Verifying checksum...")
            if (downloadResult.isSuccess) {
                val calculatedChecksum = downloadResult.getOrThrow()
                // The computed hash is lowercase hex, and the comparison is exact string equality,
                // so the expected checksum must use the same form. A mismatch deletes the file and
                // returns without posting to updateDetailsFlow, because only caught exceptions are
                // posted.
                if (calculatedChecksum != ud.checksum) {
                    destinationFile.delete()
                    return Result.failure(Exception("File checksum mismatch!"))
                } else {
                    Log.info("✓ Checksum verified: $calculatedChecksum")
                }
            }

            // Step 3: Verify Authenticode signature
            Log.info("Step 3: Verifying Authenticode signature...")
            // A failed verification gives a null from getOrNull. Its own exception is passed on,
            // or a generic one if it carries none.
            val authenticodeResult = authenticodeVerifier.verifyAuthenticodeSignature(destinationFile)
            val authenticodeDetails = authenticodeResult.getOrNull()
            if (authenticodeDetails == null) {
                destinationFile.delete()
                return Result.failure(
                    authenticodeResult.exceptionOrNull()
                        ?: Exception("Unknown signature verification error")
                )
            }

            // Verification may succeed in reading a signature yet report it invalid. That case is
            // rejected separately here, and steps 4 to 6 only run on a valid signature.
            if (!authenticodeDetails.isValid) {
                destinationFile.delete()
                return Result.failure(Exception("Authenticode signature is invalid"))
            }

            Log.info("✓ Authenticode signature verified")
            Log.info("  Subject: ${authenticodeDetails.subjectDN}")
            Log.info("  Issuer: ${authenticodeDetails.issuerDN}")
            Log.info("  Valid From: ${authenticodeDetails.notBefore}")
            Log.info("  Valid Until: ${authenticodeDetails.notAfter}")

            // Step 4: Verify certificate subject
            Log.info("Step 4: Verifying certificate subject...")
            // The expected subject comes from the constructor, not from UpdateDetails, so the
            // update server cannot change which signer is accepted.
            if (!authenticodeVerifier.verifyCertificateSubject(authenticodeDetails, subjectCN)) {
                destinationFile.delete()
                return Result.failure(Exception("Certificate subject mismatch"))
            }
            Log.info("✓ Certificate subject verified: $subjectCN")

            // Step 5: Verify certificate thumbprint
            Log.info("Step 5: Verifying certificate thumbprint...")
            if (!authenticodeVerifier.verifyCertificateThumbprint(authenticodeDetails, thumbprint)) {
                destinationFile.delete()
                return Result.failure(Exception("Certificate thumbprint mismatch"))
            }
            Log.info("✓ Certificate thumbprint verified")

            // Step 6: Verify certificate chain
            Log.info("Step 6: Verifying certificate chain...")
            if (!authenticodeVerifier.verifyCertificateChain(authenticodeDetails)) {
                destinationFile.delete()
                return Result.failure(Exception("Certificate chain validation failed"))
            }
            Log.info(" Certificate chain verified")

            Log.info("=".repeat(50))
            Log.info(" Update file fully verified and ready for installation")
            Log.info("  File: $filename")
            Log.info("  Path: ${destinationFile.absolutePath}")
            Log.info("=".repeat(50))

            // Step 7: Execute installer and shutdown app (only Windows)
            Log.info("Step 7: Executing installer...")
            // This call ends the process when it succeeds. If the installer fails to start, its
            // exception reaches the catch below and is reported as a failure.
            executeInstallerAndShutdownWindows(destinationFile)

            Result.success(Unit)
        } catch (e: Exception) {
            val message = "Update installation failed: ${e.message}"
            Log.error(e, message)
            _updateDetailsFlow.value = Result.failure(Exception(message))
            Result.failure(e)
        }
    }

    /**
     * The installer is only started and never awaited. The one-second pause gives it time to
     * launch before exitProcess(0) ends the JVM. Any exception is rethrown with only its message,
     * for the caller's catch to report.
     */
    private fun executeInstallerAndShutdownWindows(installerFile: File) {
        try {
            Log.info("Launching installer: ${installerFile.absolutePath}")
            ProcessBuilder(installerFile.absolutePath)
                .start()

            Log.info("Installer started successfully")

            Log.info("Shutting down application...")
            Thread.sleep(1000)
            exitProcess(0)
        } catch (e: Exception) {
            Log.error(e, "Failed to execute installer")
            throw Exception("Failed to launch installer: ${e.message}")
        }
    }

    /**
     * Follows the same download, checksum and cleanup rules as the Windows path, then hands the
     * file to the system without any signature checks.
     */
    private suspend fun installUpdateMacOs(
        ud: UpdateDetails,
        onProgress: (Long, Long) -> Unit
    ) : Result<Unit> {
        return try {

            val completeUrl = Url(ud.downloadUrl)
            val filename = completeUrl.encodedPath.substring(completeUrl.encodedPath.lastIndexOf('/') + 1)
            if (filename.isBlank()) {
                return Result.failure(IllegalArgumentException("Update filename is blank"))
            }
            val saveDir = appSettingsFolder()
            val destinationFile = saveDir.resolve(filename).toFile()
            Log.info("Starting update installation...")
            // Step 1: Download the file
            Log.info("Step 1: Downloading file...")
            val downloadResult = downloadUpdate(
                completeUrl,
                destinationFile,
                onProgress
            )
            if (downloadResult.isFailure) {
                destinationFile.delete()
                return Result.failure(downloadResult.exceptionOrNull()!!)
            }
            // Step 2: Verify checksum
            Log.info("Step 2: Verifying checksum...")
            if (downloadResult.isSuccess) {
                val calculatedChecksum = downloadResult.getOrThrow()
                if (calculatedChecksum != ud.checksum) {
                    destinationFile.delete()
                    return Result.failure(Exception("File checksum mismatch!"))
                } else {
                    Log.info("✓ Checksum verified: $calculatedChecksum")
                }
            }
            // The file is kept after a checksum match and opened from the settings folder. That
            // path is also where a later download with the same name would be written.
            Log.info("Step 3: Executing installer...")
            executeInstallerAndShutdownMacOs(destinationFile)

            Result.success(Unit)
        } catch (e: Exception) {
            val message = "Update Mac installation failed: ${e.message}"
            Log.error(e, message)
            _updateDetailsFlow.value = Result.failure(Exception(message))
            Result.failure(e)
        }
    }

    private fun executeInstallerAndShutdownMacOs(installerFile: File) {
        try {
            Log.info("Opening DMG for installation: ${installerFile.absolutePath}")

            // The system "open" command mounts or shows the image and returns. A non-zero exit
            // code is turned into an exception, so the app only exits once the open has succeeded.
            val process = ProcessBuilder("open", installerFile.absolutePath)
                .start()

            val exitCode = process.waitFor()
            if (exitCode != 0) {
                throw Exception("Failed to open DMG (exit code: $exitCode)")
            }
            Log.info("DMG opened successfully")

            Log.info("User should drag app to Applications folder")

            // The two-second pause before exiting gives the opened window time to appear.
            Thread.sleep(2000)
            exitProcess(0)
        } catch (e: Exception) {
            Log.error(e, "Failed to open DMG")
            throw Exception("Failed to open DMG: ${e.message}")
        }
    }

    /**
     * Follows the same download and checksum steps as the other paths. The package type is only
     * checked after the download, in executeInstallerAndShutdownLinux.
     */
    private suspend fun installUpdateLinux(
        ud: UpdateDetails,
        onProgress: (Long, Long) -> Unit
    ) : Result<Unit> {
        try {

            val completeUrl = Url(ud.downloadUrl)
            val filename = completeUrl.encodedPath.substring(completeUrl.encodedPath.lastIndexOf('/') + 1)
            if (filename.isBlank()) {
                return Result.failure(IllegalArgumentException("Update filename is blank"))
            }
            val saveDir = appSettingsFolder()
            val destinationFile = saveDir.resolve(filename).toFile()
            Log.info("Starting Linux update installation...")
            // Step 1: Download the file
            Log.info("Step 1: Downloading file...")
            val downloadResult = downloadUpdate(
                completeUrl,
                destinationFile,
                onProgress
            )
            if (downloadResult.isFailure) {
                destinationFile.delete()
                return Result.failure(downloadResult.exceptionOrNull()!!)
            }
            // Step 2: Verify checksum
            Log.info("Step 2: Verifying checksum...")
            if (downloadResult.isSuccess) {
                val calculatedChecksum = downloadResult.getOrThrow()
                if (calculatedChecksum != ud.checksum) {
                    destinationFile.delete()
                    return Result.failure(Exception("File checksum mismatch!"))
                } else {
                    Log.info("✓ Checksum verified: $calculatedChecksum")
                }
            }
            Log.info("Step 3: Executing installer...")
            executeInstallerAndShutdownLinux(destinationFile)

            return Result.success(Unit)
        } catch (e: Exception) {
            val message = "Update Linux installation failed: ${e.message}"
            Log.error(e, message)
            _updateDetailsFlow.value = Result.failure(Exception(message))
            return Result.failure(e)
        }
    }

    private fun executeInstallerAndShutdownLinux(installerFile: File) {
        try {
            Log.info("Installing update: ${installerFile.absolutePath}")

            // The name is lowercased before the suffix test, so "App.DEB" is treated as a .deb
            // package.
            val filename = installerFile.name.lowercase()
            when {
                filename.endsWith(".deb") -> {
                    Log.info("Detected .deb package format")
                    // sudo is used only if starting pkexec throws, for example when it cannot be
                    // launched at all. If pkexec starts but the user cancels, its non-zero exit
                    // code is reported as a failure instead. The sudo process inherits this app's
                    // terminal, so a password prompt appears there.
                    val process = try {
                        ProcessBuilder("pkexec", "dpkg", "-i", installerFile.absolutePath)
                            .start()
                    } catch (e: Exception) {
                        ProcessBuilder("sudo", "dpkg", "-i", installerFile.absolutePath)
                            .inheritIO()
                            .start()
                    }
                    // waitFor blocks this thread until the package manager finishes, which can
                    // take as long as the user leaves an authentication prompt open.
                    val exitCode = process.waitFor()
                    if (exitCode != 0) {
                        throw Exception("Failed to install .deb package (exit code: $exitCode)")
                    }
                    Log.info("Package installed successfully")
                }
                filename.endsWith(".rpm") -> {
                    Log.info("Detected .rpm package format")
                    val process = try {
                        ProcessBuilder("pkexec", "rpm", "-U", installerFile.absolutePath)
                            .start()
                    } catch (e: Exception) {
                        ProcessBuilder("sudo", "rpm", "-U", installerFile.absolutePath)
                            .inheritIO()
                            .start()
                    }
                    val exitCode = process.waitFor()
                    if (exitCode != 0) {
                        throw Exception("Failed to install .rpm package (exit code: $exitCode)")
                    }
                    Log.info("Package installed successfully")
                }
                else -> {
                    // The same message is thrown for any name other than .deb or .rpm, and the
                    // downloaded file stays on disk.
                    throw Exception("Unsupported Linux package format: $filename")
                }
            }

            Log.info("Shutting down application...")
            Thread.sleep(2000)
            // exitProcess(0) is reached only after the package manager reported success.
            exitProcess(0)
        } catch (e: Exception) {
            Log.error(e, "Failed to install Linux update")
            throw Exception("Failed to install Linux update: ${e.message}")
        }
    }

    /**
     * Downloads an update file and calculates its SHA-256 checksum
     *
     * @param url The URL to download from
     * @param destinationFile The file to save the download to
     * @return Result containing the calculated checksum on success
     */
    private suspend fun downloadUpdate(
        url : Url,
        destinationFile: File,
        onProgress: (Long, Long) -> Unit
    ): Result<String> {
        // Every exception, including a non-success HTTP status, is caught and returned as a
        // failure, so callers see a Result and never a thrown error.
        return try {
            destinationFile.parentFile?.mkdirs()

            // The digest is fed the same bytes that are written to disk, in the same order, so the
            // hash matches the saved file without reading it back.
            val messageDigest = MessageDigest.getInstance("SHA-256")
            var bytesDownloaded = 0L
            var totalBytes = 0L

            // The URL is split into scheme plus host and port for the client's base, and the
            // encoded path with its query for the request. A signed query string is thus passed on
            // unchanged.
            val downloadUrl = "${url.protocol.name}://${url.hostWithPort}"
            val downloadPath =  url.encodedPathAndQuery
            // A fresh client is made for each download, and use closes it once the streamed
            // response has been handled.
            createDownloadClient(downloadUrl).use { client ->
                client.prepareGet(downloadPath)
                    .execute { response ->
                        if (!response.status.isSuccess()) {
                            throw Exception("Download failed: ${response.status}")
                        }

                        // Get content length if available
                        totalBytes = response.headers["Content-Length"]?.toLongOrNull() ?: 0L
                        if (totalBytes > 0) {
                            onProgress(0, totalBytes)
                        }

                        // Stream file to disk
                        val channel = response.bodyAsChannel()
                        // The output stream opens the file without append, so an older file with
                        // the same name is overwritten from its start.
                        destinationFile.outputStream().use { outputStream ->
                            val buffer = ByteArray(8192) // 8KB chunks

                            // readAvailable returns -1 once the channel is closed and drained,
                            // which ends the loop. A read of 0 bytes writes nothing and reports no
                            // progress.
                            while (!channel.isClosedForRead) {
                                val bytesRead = channel.readAvailable(buffer, 0, buffer.size)

                                if (bytesRead == -1) break

                                if (bytesRead > 0) {
                                    // Write to file
                                    outputStream.write(buffer, 0, bytesRead)

                                    // Update checksum
                                    messageDigest.update(buffer, 0, bytesRead)

                                    // Update progress
                                    bytesDownloaded += bytesRead
                                    // bytesDownloaded is cumulative. With a Content-Length of
                                    // 20000, the 8192-byte chunks report 8192, 16384 and then
                                    // 20000 if each read fills the buffer.
                                    onProgress(bytesDownloaded, totalBytes)
                                }
                            }
                        }
                    }

                // Return the complete hex-formatted checksum
                val checksum = messageDigest.digest().joinToString("") { "%02x".format(it) }
                // The digest becomes two lowercase hex digits per byte, joined with no separator.
                // A SHA-256 hash therefore gives 64 characters.
                Result.success(checksum)
            }
        } catch (e: Exception) {
            Log.error(e, "Download failed")
            Result.failure(e)
        }
    }

    /**
     * Creates a new heavyweight HTTP client for downloading a large update file
     *
     * @param downloadHost The base URL without the path
     */
    private fun createDownloadClient(downloadHost: String) = HttpClient {
        // JSON support is installed the same way as on the update-check client, although this
        // client only streams raw bytes.
        install(ContentNegotiation) {
            json(
                Json {
                    encodeDefaults = true
                    isLenient = true
                    coerceInputValues = true
                    ignoreUnknownKeys = true
                }
            )
        }

        // Configure timeouts
        install(HttpTimeout) {
            // requestTimeoutMillis is lifted so that a large file on a slow link is not cut off
            // partway. Stalls are still caught by the connect limit and by the limit on the gap
            // between packets.
            requestTimeoutMillis = Long.MAX_VALUE // No limit
            connectTimeoutMillis = 30_000  // 30 seconds to connect
            socketTimeoutMillis = 120_000  // 2 minutes between packets
        }
        // Relative request paths from downloadUpdate resolve against this scheme, host and port
        // base.
        defaultRequest {
            url(downloadHost)
        }
    }
}
