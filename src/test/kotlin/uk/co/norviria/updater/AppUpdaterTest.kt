/*
 * Tests AppUpdater against UpdateServer, serving two release files and a releases.tsv from a
 * temporary folder on a free port. Checking returns a Result in updateDetailsFlow. Installing
 * downloads into the .norviria folder under user.home and checks the checksum. A successful
 * install ends the process, so that case runs in a child JVM through InstallUpdateMain. The
 * version number conversions in UpdateDetails are tested last.
 */
package uk.co.norviria.updater

import freePort
import io.ktor.server.engine.EmbeddedServer
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.io.TempDir
import stubs.UpdateServer
import java.io.File
import java.nio.file.Path
import kotlin.io.path.createTempDirectory
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class AppUpdaterTest {
    private val dataDir = createTempDirectory("updates").toFile()
    private val port = freePort()
    /**
     * Ends with a slash, so the download URLs checked below are formed as url + "files/…".
     */
    private val url get() = "http://localhost:$port/"
    private lateinit var server: EmbeddedServer<*, *>

    @BeforeAll
    fun startServer() {
        File(dataDir, "editor-1.1.0.dmg").writeText("disk image 1.1.0")
        File(dataDir, "editor-1.2.0.zip").writeText("zip 1.2.0")
        // UpdateServer reads one tab-separated row per release. The assertions below expect the
        // first row to give a mandatory 1.1.0 with its .dmg file, and the second a 1.2.0 on the
        // beta track.
        File(dataDir, "releases.tsv").writeText(
            "editor\tstable\t1.1.0\ttrue\teditor-1.1.0.dmg\tfixes\n" +
                "editor\tbeta\t1.2.0\tfalse\teditor-1.2.0.zip\tzip\n"
        )
        server = UpdateServer(port, dataDir).start()
    }

    @AfterAll
    fun stopServer() = server.stop()

    @Test
    fun `checkForUpdate lists the newer releases and the single endpoint reads the newest`() = runBlocking {
        val updater = AppUpdater(url, "", "")
        updater.checkForUpdate("editor", "1.0.5")
        val list = updater.updateDetailsFlow.value!!.getOrThrow()
        // Current version 1.0.5 is older than the releases on both tracks, so both come back,
        // oldest first.
        assertEquals(listOf("1.1.0", "1.2.0"), list.map { it.latestVersion })
        val first = list.first()
        // The .dmg file name is what makes isMacOs true here.
        assertTrue(first.requiresUpdate && first.mandatory && first.isMacOs)
        assertEquals("${url}files/editor-1.1.0.dmg", first.downloadUrl)

        // updateCheckApi gives only the newest release. When that release equals the current
        // version, 1.2.0 here, requiresUpdate is false.
        val single = updater.updateCheckApi.checkForUpdate("editor", "1.2.0").getOrThrow()
        assertEquals("1.2.0", single.latestVersion)
        assertFalse(single.requiresUpdate)
    }

    @Test
    fun `no newer release gives an empty list and an unknown app a failure`() = runBlocking {
        val updater = AppUpdater(url, "", "")
        updater.checkForUpdate("editor", "1.2.0")
        assertEquals(emptyList(), updater.updateDetailsFlow.value!!.getOrThrow())
        // The same AppUpdater is reused, so the failure for an unknown app replaces the earlier
        // empty list in the flow.
        updater.checkForUpdate("nosuchapp", "1.0.0")
        assertTrue(updater.updateDetailsFlow.value!!.isFailure)
        assertTrue(updater.updateCheckApi.checkForUpdate("nosuchapp", "1.0.0").isFailure)
    }

    @Test
    fun `install downloads with progress, checks the checksum and opens the dmg, then the app exits`(
        @TempDir home: Path
    ) {
        // The child JVM runs with the test's own classpath, and user.home points to a temporary
        // folder so the download lands there.
        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(
            java, "-Duser.home=$home", "-cp", System.getProperty("java.class.path"),
            "uk.co.norviria.updater.InstallUpdateMainKt", url, "editor", "1.0.0"
        ).redirectErrorStream(true).also {
            // Putting stubs/bin ahead of PATH makes commands the install runs resolve there first.
            // The ":" separator assumes a Unix-like system.
            it.environment()["PATH"] = File("stubs/bin").absolutePath + ":" + System.getenv("PATH")
        }.start()
        val output = process.inputStream.bufferedReader().readText()
        // InstallUpdateMain exits 2 when the install fails, so exit code 0 means the install
        // itself ended the process. The output is passed as the assertion message.
        assertEquals(0, process.waitFor(), output)
        val saved = home.resolve(".norviria/editor-1.1.0.dmg").toFile()
        // "disk image 1.1.0" is 16 bytes, so the last progress line reports 16 of 16.
        assertTrue("progress 16/16" in output, output)
        assertTrue("DMG opened successfully" in output, output)
        assertEquals("disk image 1.1.0", saved.readText())
    }

    @Test
    fun `install fails on a checksum mismatch, deleting the file, and on a file of no known platform`(
        @TempDir home: Path
    ) = runBlocking {
        // appSettingsFolder reads user.home on every call, so setting it here moves downloads into
        // the temporary folder. The setting lasts for the rest of this JVM.
        System.setProperty("user.home", home.toString())
        val updater = AppUpdater(url, "", "")
        // Checksum "00" cannot match the file, which forces the mismatch path. The test expects
        // the downloaded file to be removed afterwards.
        val dmg = UpdateDetails("stable", "1.1.0", true, downloadUrl = "${url}files/editor-1.1.0.dmg", checksum = "00")
        val mismatch = updater.installUpdate(dmg) { _, _ -> }
        assertEquals("File checksum mismatch!", mismatch.exceptionOrNull()?.message)
        assertFalse(home.resolve(".norviria/editor-1.1.0.dmg").toFile().exists())
        var total = 0L
        // The same file requested through a query string also downloads. The progress callback's
        // total is 16, the file's byte length.
        val query = dmg.copy(downloadUrl = "${url}files?name=editor-1.1.0.dmg")
        assertEquals("File checksum mismatch!", updater.installUpdate(query) { _, t -> total = t }.exceptionOrNull()?.message)
        assertEquals(16, total)

        // A .zip matches no known platform, so the install is expected to fail with
        // IllegalArgumentException.
        val zip = UpdateDetails("beta", "1.2.0", true, downloadUrl = "${url}files/editor-1.2.0.zip")
        assertTrue(updater.installUpdate(zip) { _, _ -> }.exceptionOrNull() is IllegalArgumentException)
    }

    @Test
    fun `version numbers round trip and out-of-range values throw`() {
        // Parts are weighted 10000, 100 and 1: 1.2.3 gives 10000 + 200 + 3 = 10203.
        assertEquals(10203, UpdateDetails.versionStringToInt("1.2.3"))
        assertEquals("1.2.3", UpdateDetails.versionIntToString(UpdateDetails.versionStringToInt("1.2.3")))
        // A leading "v" is accepted, and two-digit parts round trip: v12.34.56 gives 123456 and
        // back.
        assertEquals("12.34.56", UpdateDetails.versionIntToString(UpdateDetails.versionStringToInt("v12.34.56")))
        assertFailsWith<IllegalStateException> { UpdateDetails.versionStringToInt("1.2.3.4") }
        // Under that weighting, 99.99.99 gives 999999. The test expects both 1000000 and a
        // negative number to throw.
        assertFailsWith<IllegalStateException> { UpdateDetails.versionIntToString(1000000) }
        assertFailsWith<IllegalStateException> { UpdateDetails.versionIntToString(-1) }
    }
}
