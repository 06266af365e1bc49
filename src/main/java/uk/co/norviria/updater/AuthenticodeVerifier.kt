/*
 * Checks the Authenticode signature embedded in a PE executable and reports on its signer. jsign
 * parses the file and Bouncy Castle reads the CMS signature. The code checks the signer's
 * signature over the signed content and compares the file digest held in that content with one
 * computed from the file. Signer details, the certificate chain and a thumbprint go into a
 * SignatureInfo. Callers first get a SignatureInfo from verifyAuthenticodeSignature, then pass it
 * to the subject, thumbprint and chain checks, each of which logs problems and returns false
 * instead of throwing.
 */
package uk.co.norviria.updater

import java.io.ByteArrayInputStream
import java.io.File
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.CertPathValidator
import java.security.cert.CertPathValidatorException
import java.security.cert.CertificateExpiredException
import java.security.cert.CertificateFactory
import java.security.cert.CertificateNotYetValidException
import java.security.cert.PKIXParameters
import java.security.cert.TrustAnchor
import java.security.cert.X509Certificate
import java.util.Date
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import uk.co.norviria.common.log.Log
import net.jsign.DigestAlgorithm
import org.bouncycastle.asn1.ASN1Sequence
import org.bouncycastle.asn1.x509.DigestInfo
import org.bouncycastle.cms.CMSSignedData
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder
import org.bouncycastle.cert.X509CertificateHolder
import org.bouncycastle.util.Selector
import org.bouncycastle.util.Store
import co.touchlab.kermit.Severity
import net.jsign.pe.PEFile

/**
 * Simplified Authenticode signature verifier for PE files.
 * Provides basic signature extraction and verification capabilities.
 */
class AuthenticodeVerifier {
    
    /**
     * Verifies that the given file has a valid Authenticode signature.
     */
    fun verifyAuthenticodeSignature(file: File): Result<SignatureInfo> {
        // Any exception thrown while parsing or checking is logged and returned as Result.failure.
        // The early returns below exit the whole function from inside the inline use block, which
        // still closes the PEFile.
        return try {
            if (!file.exists()) {
                return Result.failure(Exception("File not found: ${file.absolutePath}"))
            }
            
            // Parse PE file to extract signature information
            PEFile(file).use { peFile ->
                val signedDataList = peFile.signatures
                
                // Only the first entry of this list is examined; any further signatures are
                // ignored.
                if (signedDataList.isEmpty()) {
                    return Result.failure(Exception("No Authenticode signature found"))
                }
                
                // Read again from its ContentInfo, so that the signer info is bound to the signed content
                val signedData = CMSSignedData(signedDataList[0].toASN1Structure())
                // These embedded certificates serve both to locate the signer's certificate and
                // later to build the chain.
                val certStore = signedData.certificates
                val signerInfoSet = signedData.signerInfos
                
                // Get signer information
                val signerInfos = signerInfoSet.signers.toList()
                if (signerInfos.isEmpty()) {
                    return Result.failure(Exception("No signer information found"))
                }
                
                // Only the first signer is checked, even when the set holds several.
                val signerInfo = signerInfos.first()
                val signerId = signerInfo.sid
                
                // Find the signer's certificate
                val certs = certStore.getMatches(object : Selector<X509CertificateHolder> {
                    // SignerId.match compares the holder's issuer and serial number or subject key
                    // identifier with the signer's; a null holder never matches.
                    override fun match(match: X509CertificateHolder?): Boolean {
                        return match?.let { signerId.match(it) } ?: false
                    }
                    // The selector holds no state of its own, so returning the same instance
                    // stands in for a copy.
                    override fun clone(): Selector<X509CertificateHolder> = this
                }).toList()
                
                if (certs.isEmpty()) {
                    return Result.failure(Exception("Signer certificate not found"))
                }
                
                // The JCA form is needed for the verifier builder, the validity check and the
                // thumbprint.
                val signingCert = convertToX509Certificate(certs.first())
                
                // Check the signer's signature over the signed content, and the file digest that content holds
                val signature = try {
                    // The signed content is an Authenticode SpcIndirectDataContent sequence whose
                    // second element is the DigestInfo with the file's hash. Its algorithm OID
                    // picks the hash used to recompute the PE digest, so a SHA-256 DigestInfo
                    // leads to computeDigest with SHA-256.
                    val fileDigest = DigestInfo.getInstance((signedData.signedContent.content as ASN1Sequence).getObjectAt(1))
                    // Both checks must pass, and && skips hashing the file when the CMS signature
                    // fails. A failed cast, an unknown algorithm or a verifier error falls to the
                    // catch, so signature becomes false rather than the Result failing.
                    signerInfo.verify(JcaSimpleSignerInfoVerifierBuilder().build(signingCert)) &&
                        MessageDigest.isEqual(fileDigest.digest, peFile.computeDigest(DigestAlgorithm.of(fileDigest.algorithmId.algorithm)))
                } catch (e: Exception) {
                    log(Severity.Error, "Signature validation failed", e)
                    false
                }
                
                val subjectDN = signingCert.subjectX500Principal.name
                val issuerDN = signingCert.issuerX500Principal.name
                val notBefore = signingCert.notBefore
                val notAfter = signingCert.notAfter
                
                // Check certificate validity
                try {
                    // Validity is checked against the current time. Unlike a bad signature, an
                    // expired or not-yet-valid certificate fails the whole Result.
                    signingCert.checkValidity()
                } catch (e: CertificateExpiredException) {
                    log(Severity.Warn, "Certificate has expired: ${e.message}")
                    return Result.failure(Exception("Certificate has expired"))
                } catch (e: CertificateNotYetValidException) {
                    log(Severity.Warn, "Certificate is not yet valid: ${e.message}")
                    return Result.failure(Exception("Certificate is not yet valid"))
                }
                
                val thumbprint = calculateThumbprint(signingCert)
                
                // Build certificate chain if possible
                val certificateChain = buildCertificateChain(signingCert, certStore)
                
                // isValid carries only the outcome of the signature and digest check. A success
                // Result can therefore still hold isValid false, and callers must test it.
                val signatureInfo = SignatureInfo(
                    isValid = signature,
                    subjectDN = subjectDN,
                    issuerDN = issuerDN,
                    notBefore = notBefore,
                    notAfter = notAfter,
                    certificateChain = certificateChain,
                    thumbprint = thumbprint
                )
                
                // This is the value of the use block and so of the try expression.
                Result.success(signatureInfo)
            }
            
        } catch (e: Exception) {
            log(Severity.Error, "Failed to verify Authenticode signature", e)
            Result.failure(e)
        }
    }
    
    /**
     * Converts an X509CertificateHolder to a standard X509Certificate.
     */
    private fun convertToX509Certificate(certHolder: X509CertificateHolder): X509Certificate {
        val certBytes = certHolder.toASN1Structure().getEncoded("DER")
        val certFactory = CertificateFactory.getInstance("X.509")
        return certFactory.generateCertificate(ByteArrayInputStream(certBytes)) as X509Certificate
    }
    
    /**
     * Builds the certificate chain for a signer certificate.
     */
    private fun buildCertificateChain(signerCert: X509Certificate, certStore: Store<X509CertificateHolder>): List<X509Certificate> {
        // The chain starts at the signer and climbs by matching each certificate's issuer name to
        // another certificate's subject name.
        val chain = mutableListOf<X509Certificate>()
        chain.add(signerCert)
        
        // Try to find certificates in the chain
        var currentCert = signerCert
        // This selector accepts every holder, so all embedded certificates are converted once
        // before the walk.
        val allCerts = certStore.getMatches(object : Selector<X509CertificateHolder> {
            override fun match(match: X509CertificateHolder?): Boolean = true
            override fun clone(): Selector<X509CertificateHolder> = this
        }).toList().map { convertToX509Certificate(it) }
        
        while (true) {
            // Parents are matched by name only, not by key or signature. When several certificates
            // share a subject, the first in store order wins. The inequality keeps a self-issued
            // certificate from being picked as its own parent.
            val parentCert = allCerts.find { 
                it.subjectX500Principal == currentCert.issuerX500Principal && 
                it != currentCert 
            }
            
            if (parentCert == null) break
            
            chain.add(parentCert)
            currentCert = parentCert
            
            // Stop at a self-signed certificate
            if (currentCert.subjectX500Principal == currentCert.issuerX500Principal) break
        }
        
        return chain
    }
    
    /**
     * Verifies that the signature matches the expected certificate subject.
     */
    fun verifyCertificateSubject(signatureInfo: SignatureInfo, expectedCN: String): Boolean {
        return try {
            val actualCN = extractCommonName(signatureInfo.subjectDN)
            
            // The comparison ignores case. actualCN is empty when the DN has no CN attribute.
            val isMatch = actualCN.equals(expectedCN, ignoreCase = true)
            
            if (!isMatch) {
                log(Severity.Warn, "Certificate subject mismatch. Expected CN: '$expectedCN', got: '$actualCN'")
            }
            
            isMatch
        } catch (e: Exception) {
            log(Severity.Error, "Failed to verify certificate subject", e)
            false
        }
    }
    
    /**
     * Verifies that the signing certificate has the expected thumbprint.
     */
    fun verifyCertificateThumbprint(signatureInfo: SignatureInfo, expectedThumbprint: String): Boolean {
        return try {
            // Colons and spaces are stripped and letters upper-cased, so "0a:ff" and "0AFF"
            // compare equal. This lets plain hex match the colon-separated form from
            // calculateThumbprint.
            val normalizedExpected = expectedThumbprint.replace(":", "").replace(" ", "").uppercase()
            val normalizedActual = signatureInfo.thumbprint.replace(":", "").replace(" ", "").uppercase()
            
            val isMatch = normalizedActual == normalizedExpected
            
            if (!isMatch) {
                log(Severity.Warn, "Certificate thumbprint mismatch.")
                log(Severity.Warn, "  Expected: $normalizedExpected")
                log(Severity.Warn, "  Got:      $normalizedActual")
            }
            
            isMatch
        } catch (e: Exception) {
            log(Severity.Error, "Failed to verify certificate thumbprint", e)
            false
        }
    }
    
    /**
     * Performs basic certificate chain validation using the system's trust store.
     */
    fun verifyCertificateChain(signatureInfo: SignatureInfo): Boolean {
        return try {
            // Use system default trust store
            val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            // Passing a null KeyStore makes the factory load the JRE's default trust store.
            trustManagerFactory.init(null as KeyStore?)
            
            val trustManager = trustManagerFactory.trustManagers
                .firstOrNull { it is X509TrustManager } as? X509TrustManager
            
            if (trustManager == null) {
                log(Severity.Error, "No X509TrustManager found")
                return false
            }
            
            // Convert certificate chain to the format expected by CertPathValidator
            val certPath = CertificateFactory.getInstance("X.509")
                .generateCertPath(signatureInfo.certificateChain)
            
            // Every issuer the default trust manager accepts becomes a trust anchor, with no name
            // constraints.
            val trustAnchors = trustManager.acceptedIssuers
                .map { TrustAnchor(it, null) }
                .toSet()
            
            // PKIXParameters throws when the anchor set is empty; the generic catch turns that
            // into false.
            val params = PKIXParameters(trustAnchors).apply {
                isRevocationEnabled = false // Disable revocation checking
            }
            
            val validator = CertPathValidator.getInstance("PKIX")
            // The chain is ordered signer first, the target-first order CertPath uses. validate
            // returns normally on success and throws CertPathValidatorException otherwise.
            validator.validate(certPath, params)
            
            log(Severity.Info, "Certificate chain validated successfully")
            true
            
        } catch (e: CertPathValidatorException) {
            log(Severity.Error, "Certificate chain validation failed: ${e.message}", e)
            // The reason and index show which check failed and at which certificate in the path;
            // the index is -1 when no single certificate is at fault.
            log(Severity.Error, "  Reason: ${e.reason}")
            log(Severity.Error, "  Index: ${e.index}")
            false
        } catch (e: Exception) {
            log(Severity.Error, "Failed to verify certificate chain", e)
            false
        }
    }
    
    /**
     * Calculates SHA-1 thumbprint of a certificate.
     */
    private fun calculateThumbprint(cert: X509Certificate): String {
        val digest = MessageDigest.getInstance("SHA-1")
        // The hash is taken over the DER encoding, so the same certificate always gives the same
        // thumbprint.
        val hash = digest.digest(cert.encoded)
        // Each byte becomes two upper-case hex digits joined by colons; bytes 0x0A and 0xFF give
        // "0A:FF", and a 20-byte SHA-1 gives 59 characters.
        return hash.joinToString(":") { "%02X".format(it) }
    }
    
    /**
     * Extracts the common name (CN) from a distinguished name, or an empty string if none.
     */
    private fun extractCommonName(dn: String): String {
        // Takes the first CN= match and stops at the next comma, so "CN=Foo, O=Bar" yields "Foo".
        // A CN value containing an escaped comma is cut short.
        return Regex("CN=([^,]+)").find(dn)?.groupValues?.get(1)?.trim() ?: ""
    }
    
    /**
     * Sends a message to the shared log if the configured level allows it.
     */
    private fun log(level: Severity, message: String, throwable: Throwable? = null) {
        // Every message goes through the shared Log under its common tag, with the throwable
        // attached when one is given.
        Log.log(level, Log.tag, throwable, message)
    }
    
    /**
     * Contains information about an Authenticode signature.
     */
    data class SignatureInfo(
        val isValid: Boolean,
        val subjectDN: String,
        val issuerDN: String,
        val notBefore: Date,
        val notAfter: Date,
        val certificateChain: List<X509Certificate>,
        val thumbprint: String
    )
}
