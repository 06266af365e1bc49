/*
 * Tests AuthenticodeVerifier on PE images built in memory and signed with jsign, using
 * certificates made with Bouncy Castle. A root is trusted by writing it to a PKCS12 store and
 * setting the javax.net.ssl trust store properties. The checks cover the signer's subject, its
 * thumbprint and the chain to that root. Refusals are tested for an untrusted root, a missing
 * signature, an expired signer and an altered file. The last test runs a full AppUpdater install
 * of a signed .exe, which is expected to fail only at launch.
 */
package uk.co.norviria.updater

import freePort
import kotlinx.coroutines.runBlocking
import net.jsign.AuthenticodeSigner
import net.jsign.pe.PEFile
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import stubs.UpdateServer
import java.io.File
import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Path
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.X509Certificate
import java.util.Date
import kotlin.io.path.createTempDirectory
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class AuthenticodeVerifierTest {
    /**
     * Keeps a CA's key next to its certificate, so the CA can sign leaf certificates.
     */
    private class Ca(val key: KeyPair, val cert: X509Certificate)

    /**
     * One day in milliseconds.
     */
    private val day = 86_400_000L
    private val verifier = AuthenticodeVerifier()
    private val dir = createTempDirectory("authenticode").toFile()

    private fun keyPair() = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()

    /**
     * With no issuer, the certificate is self-signed: its issuer name is its own subject and it is
     * signed with its own key. Otherwise the issuer's subject and key are used. The serial comes
     * from nanoTime so certificates made in one run differ.
     */
    private fun cert(subject: String, key: KeyPair, issuer: Ca?, from: Long, to: Long): X509Certificate {
        val builder = JcaX509v3CertificateBuilder(
            X500Name(issuer?.cert?.subjectX500Principal?.name ?: subject),
            BigInteger.valueOf(System.nanoTime()), Date(from), Date(to), X500Name(subject), key.public
        )
        // Only a self-signed root is marked as a CA, with a critical basic constraint. Leaf
        // certificates get no extensions.
        if (issuer == null) builder.addExtension(Extension.basicConstraints, true, BasicConstraints(true))
        val signer = JcaContentSignerBuilder("SHA256withRSA").build((issuer?.key ?: key).private)
        return JcaX509CertificateConverter().getCertificate(builder.build(signer))
    }

    private fun root(name: String): Ca {
        val key = keyPair()
        val now = System.currentTimeMillis()
        // The root is valid from a day ago until a year ahead, so it is current when used,
        // whatever the dates of its leaf.
        return Ca(key, cert("CN=$name", key, null, now - day, now + 365 * day))
    }

    /** A PE32 image of one section: DOS header, PE header, optional header, section table. */
    private fun peImage(file: File): File {
        // The whole image fits in 0x400 bytes and is written little-endian, as PE fields are.
        val b = ByteBuffer.allocate(0x400).order(ByteOrder.LITTLE_ENDIAN)
        b.putShort(0, 0x5A4D).putInt(0x3C, 0x40).putInt(0x40, 0x4550)
        b.putShort(0x44, 0x14C).putShort(0x46, 1).putShort(0x54, 0xE0).putShort(0x56, 0x0102)
        val opt = 0x58
        b.putShort(opt, 0x10B).putInt(opt + 16, 0x1000).putInt(opt + 20, 0x1000).putInt(opt + 28, 0x400000)
        b.putInt(opt + 32, 0x1000).putInt(opt + 36, 0x200).putShort(opt + 40, 4).putShort(opt + 48, 4)
        b.putInt(opt + 56, 0x2000).putInt(opt + 60, 0x200).putShort(opt + 68, 2).putInt(opt + 92, 16)
        val section = opt + 0xE0
        ".text".forEachIndexed { i, c -> b.put(section + i, c.code.toByte()) }
        b.putInt(section + 8, 0x10).putInt(section + 12, 0x1000).putInt(section + 16, 0x200).putInt(section + 20, 0x200)
        b.put(0x200, 0xC3.toByte())
        file.writeBytes(b.array())
        return file
    }

    private fun signedPe(name: String, ca: Ca, cn: String, from: Long, to: Long): File {
        val key = keyPair()
        val leaf = cert("CN=$cn", key, ca, from, to)
        val file = peImage(File(dir, name))
        // The chain of leaf then root is embedded in the signature. Timestamping is turned off, so
        // signing needs no timestamp server.
        PEFile(file).use { AuthenticodeSigner(arrayOf(leaf, ca.cert), key.private).withTimestamping(false).sign(it) }
        return file
    }

    private fun trust(ca: Ca) {
        // load(null, null) creates an empty store, which then holds only this root.
        val store = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("root", ca.cert) }
        val file = File(dir, "trust.p12")
        file.outputStream().use { store.store(it, "changeit".toCharArray()) }
        // These are JVM-wide properties, and each call overwrites the same trust.p12. So only the
        // root from the latest trust call is trusted, for every later test in the JVM.
        System.setProperty("javax.net.ssl.trustStore", file.path)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
    }

    private val now get() = System.currentTimeMillis()

    @Test
    fun `a signed PE gives its signer, whose CN, thumbprint and chain are accepted`() {
        val ca = root("Norviria Test Root")
        trust(ca)
        val file = signedPe("app.exe", ca, "Norviria Ltd", now - day, now + 30 * day)

        // getOrThrow fails the test if the signature cannot be read at all. isValid then reports
        // whether the signature matches the file.
        val info = verifier.verifyAuthenticodeSignature(file).getOrThrow()
        assertTrue(info.isValid)
        assertEquals("CN=Norviria Ltd", info.subjectDN)
        assertEquals("CN=Norviria Test Root", info.issuerDN)
        val leaf = info.certificateChain.first()
        // The thumbprint is the SHA-1 of the leaf's DER encoding in uppercase hex. Passing it
        // lowercase below shows the comparison ignores case.
        val sha1 = MessageDigest.getInstance("SHA-1").digest(leaf.encoded).joinToString("") { "%02X".format(it) }
        // "norviria ltd" matches "CN=Norviria Ltd", so the subject check ignores case and the
        // "CN=" prefix.
        assertTrue(verifier.verifyCertificateSubject(info, "norviria ltd"))
        assertTrue(verifier.verifyCertificateThumbprint(info, sha1.lowercase()))
        assertTrue(verifier.verifyCertificateChain(info))
        assertFalse(verifier.verifyCertificateSubject(info, "Someone Else"))
        // Replacing the first hex byte with "00" gives a thumbprint that must be refused.
        assertFalse(verifier.verifyCertificateThumbprint(info, "00" + sha1.drop(2)))
    }

    @Test
    fun `a chain to an untrusted root, an unsigned PE, an expired signer and a changed file are refused`() {
        val ca = root("Norviria Test Root")
        trust(ca)
        val other = signedPe("other.exe", root("Untrusted Root"), "Norviria Ltd", now - day, now + 30 * day)
        // A signature from an untrusted root still decodes. Only the chain check refuses it.
        assertFalse(verifier.verifyCertificateChain(verifier.verifyAuthenticodeSignature(other).getOrThrow()))

        val unsigned = verifier.verifyAuthenticodeSignature(peImage(File(dir, "unsigned.exe")))
        // An unsigned image is a failed Result carrying this message, not a result with isValid
        // false.
        assertEquals("No Authenticode signature found", unsigned.exceptionOrNull()?.message)

        // The leaf was valid from 30 days ago until yesterday. The test expects expiry to come
        // back as a failure with this message.
        val expired = signedPe("expired.exe", root("Old Root"), "Norviria Ltd", now - 30 * day, now - day)
        assertEquals("Certificate has expired", verifier.verifyAuthenticodeSignature(expired).exceptionOrNull()?.message)

        val changed = signedPe("changed.exe", ca, "Norviria Ltd", now - day, now + 30 * day)
        // The byte at 0x200 is overwritten after signing, so the file no longer matches its
        // signature. This is expected as a successful Result whose isValid is false.
        changed.writeBytes(changed.readBytes().also { it[0x200] = 0x90.toByte() })
        assertFalse(verifier.verifyAuthenticodeSignature(changed).getOrThrow().isValid)
    }

    @Test
    fun `installUpdate of a signed exe passes all six checks and fails only at launching it, which cannot run here`(
        @TempDir home: Path
    ) = runBlocking {
        val ca = root("Norviria Test Root")
        trust(ca)
        val data = createTempDirectory("releases").toFile()
        // The signed image is copied under the release's file name, so the server offers it as
        // app-2.0.0.exe.
        signedPe("setup.exe", ca, "Norviria Ltd", now - day, now + 30 * day).copyTo(File(data, "app-2.0.0.exe"))
        // The last field, the notes, is empty.
        File(data, "releases.tsv").writeText("app\tstable\t2.0.0\tfalse\tapp-2.0.0.exe\t\n")
        val port = freePort()
        val server = UpdateServer(port, data).start()
        try {
            System.setProperty("user.home", home.toString())
            val file = File(data, "app-2.0.0.exe")
            val info = verifier.verifyAuthenticodeSignature(file).getOrThrow()
            // The expected subject and thumbprint given to AppUpdater are the ones read from this
            // same file, so the signer checks during the install pass.
            val updater = AppUpdater("http://localhost:$port/", "Norviria Ltd", info.thumbprint)
            updater.checkForUpdate("app", "1.0.0")
            // single() also checks that exactly one update was listed.
            val ud = updater.updateDetailsFlow.value!!.getOrThrow().single()
            val result = updater.installUpdate(ud) { _, _ -> }
            // Launching an .exe is expected to fail in this environment. Reaching that message,
            // with the file still saved under .norviria, shows the earlier checks all passed.
            assertTrue(result.exceptionOrNull()!!.message!!.startsWith("Failed to launch installer"))
            assertTrue(home.resolve(".norviria/app-2.0.0.exe").toFile().exists())
        } finally {
            server.stop()
        }
    }
}
