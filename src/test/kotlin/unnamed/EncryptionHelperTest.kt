/*
 * Tests EncryptionHelper over a Jasypt StandardPBEStringEncryptor set up with a password: a round
 * trip, plus its fallbacks for null, empty and unreadable input.
 */
package unnamed

import org.jasypt.encryption.pbe.StandardPBEStringEncryptor
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertNull

class EncryptionHelperTest {
    /**
     * Each call builds a new encryptor, so two helpers made with the same password still decrypt
     * each other's output.
     */
    private fun helper(password: String) = EncryptionHelper(StandardPBEStringEncryptor().apply { setPassword(password) })

    @Test
    fun `encrypt then decrypt gives the text back`() {
        val helper = helper("secret")
        val encrypted = helper.encrypt("server=example; token=42")
        // The encrypted form must differ from the plain text.
        assertNotEquals("server=example; token=42", encrypted)
        assertEquals("server=example; token=42", helper.decrypt(encrypted))
    }

    @Test
    fun `null, empty and foreign input give the fallbacks`() {
        val helper = helper("secret")
        assertNull(helper.decrypt(null))
        assertNull(helper.decrypt(""))
        // Text encrypted under another password comes back as null instead of raising the
        // exception Jasypt's decrypt throws.
        assertNull(helper.decrypt(helper("other password").encrypt("text")))
        // Encrypting null gives an empty string, not null.
        assertEquals("", helper.encrypt(null))
    }
}
