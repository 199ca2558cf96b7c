/*
 * Plain JUnit tests that need no Android runtime. They cover VpnConfig parsing and validation
 * rules, BackupCrypto's round trip with and without a passphrase, and the clamp
 * ProfileAutoProbePolicy applies to probe intervals.
 */
package com.valronia

import com.valronia.crypto.BackupCrypto
import com.valronia.model.VpnConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ProfileRulesTest {
    /**
     * Returns true only when parse or validate throws IllegalArgumentException. Success or any
     * other exception counts as not rejected.
     */
    private fun rejects(text: String) =
        runCatching { VpnConfig.parse(text).validate() }.exceptionOrNull() is IllegalArgumentException

    @Test
    fun configParseAndValidateRules() {
        assertTrue("placeholder server", rejects("[qeli]\nserver = SERVER_IP_OR_HOST\nport = 443"))
        assertTrue("blank server", rejects("[qeli]\nserver =\nport = 443"))
        assertTrue("port 0", rejects("[qeli]\nserver = a.test\nport = 0"))
        assertTrue("port 65536", rejects("[qeli]\nserver = a.test\nport = 65536"))
        assertTrue("no section", rejects("server = a.test\nport = 443"))
        assertTrue("other section only", rejects("[other]\nserver = a.test\nport = 443"))
        assertTrue("transport", rejects("[qeli]\nserver = a.test\nport = 443\ntransport = quic"))
        // The parser accepts comment lines, section and key names in any case, trailing "; note"
        // text, and an uppercase transport value.
        val tcp = VpnConfig.parse("# c\n[QELI]\nServer = a.test ; note\nport = 65535\ntransport = TCP\nkill_switch = true")
        tcp.validate()
        assertEquals(listOf("a.test", 65535, false, true), listOf(tcp.serverAddress, tcp.port, tcp.isUdp, tcp.killSwitch))
        // With no transport line the config is UDP.
        assertTrue(VpnConfig.parse("[qeli]\nserver = a.test\nport = 1").isUdp)
    }

    @Test
    fun backupCryptoRoundTrips() {
        val json = """[{"id":"1","name":"n","config":"[qeli]"}]"""
        // With an empty passphrase, isEncrypted reports the output as not encrypted, and decrypt
        // with "" returns the JSON.
        val plain = BackupCrypto.encrypt(json, "")
        assertFalse(BackupCrypto.isEncrypted(plain))
        assertEquals(json, BackupCrypto.decrypt(plain, ""))

        val sealed = BackupCrypto.encrypt(json, "correct horse")
        assertTrue(BackupCrypto.isEncrypted(sealed))
        // ISO-8859-1 maps each byte to one char, so a plaintext "config" would show up as a
        // substring.
        assertFalse(String(sealed, Charsets.ISO_8859_1).contains("config"))
        assertFalse(sealed.contentEquals(BackupCrypto.encrypt(json, "correct horse"))) // random salt and IV
        assertEquals(json, BackupCrypto.decrypt(sealed, "correct horse"))
        for (pass in listOf("wrong", "")) assertTrue(runCatching { BackupCrypto.decrypt(sealed, pass) }.isFailure)
        // Changing only the last byte must make decryption fail, so a corrupted file is detected
        // rather than decoded.
        val tampered = sealed.copyOf().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }
        assertTrue(runCatching { BackupCrypto.decrypt(tampered, "correct horse") }.isFailure)
    }

    @Test
    fun probeIntervalClamped() {
        // Values below 10 become 10, values above 3600 become 3600, and values in range pass
        // through unchanged. For example, -5 becomes 10 and 100000 becomes 3600.
        assertEquals(
            listOf(10, 10, 10, 30, 3600, 3600),
            listOf(-5, 0, 9, 30, 3600, 100_000).map(ProfileAutoProbePolicy::clampIntervalSeconds)
        )
    }
}
