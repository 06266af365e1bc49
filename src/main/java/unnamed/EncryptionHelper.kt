/*
 * Wraps a Jasypt StringEncryptor so that callers never see its exceptions: each failure is logged
 * and turned into a fallback, null from decrypt and an empty string from encrypt.
 */
package unnamed

import org.jasypt.encryption.StringEncryptor
import org.jasypt.exceptions.EncryptionInitializationException
import org.jasypt.exceptions.EncryptionOperationNotPossibleException
import uk.co.norviria.common.log.Log

class EncryptionHelper(
    private val encryptor: StringEncryptor
) {
    fun decrypt(encrypted: String?): String? {
        return try {
            // Null or empty input returns null before the encryptor is called.
            if (encrypted.isNullOrEmpty()) return null
            encryptor.decrypt(encrypted)
        } catch (e: EncryptionInitializationException) {
            Log.e { "Encryption initialization error: ${e.message}" }
            null
        } catch (e: EncryptionOperationNotPossibleException) {
            Log.e { "Encryption decrypt not possible error: ${e.message}" }
            null
        } catch (e: Exception) {
            Log.e { "Encryption decrypt error: ${e.message}" }
            null
        }
    }

    fun encrypt(plain: String?): String {
        return try {
            // An empty result means null input or a failure, but an empty string is still
            // encrypted.
            plain?.let { encryptor.encrypt(it) } ?: ""
        } catch (e: EncryptionInitializationException) {
            Log.e { "Encryption initialization error: ${e.message}" }
            ""
        } catch (e: EncryptionOperationNotPossibleException) {
            Log.e { "Encryption encrypt not possible error: ${e.message}" }
            ""
        } catch (e: Exception) {
            Log.e { "Encryption encrypt error: ${e.message}" }
            ""
        }
    }
}
