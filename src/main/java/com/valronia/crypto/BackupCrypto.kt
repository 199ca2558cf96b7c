/*
 * Turns a profile backup's JSON into bytes and back. With a passphrase, encrypt writes the 4-byte
 * MAGIC, a 16-byte salt, a 12-byte IV and then the AES-GCM ciphertext with its 128-bit tag.
 * Without one it writes the plain UTF-8 JSON. decrypt uses isEncrypted to tell the two layouts
 * apart and reverses the one it finds. Both sides get the AES key from key, using the passphrase
 * and the salt stored in the file, so the same pair always yields the same key.
 */
package com.valronia.crypto

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * Profile backups. With a passphrase: MAGIC, a random salt and IV, then AES-GCM over the JSON with a
 * key from PBKDF2WithHmacSHA256. With an empty passphrase the backup is the plain JSON.
 */
object BackupCrypto {
    private val MAGIC = "QBK1".toByteArray(Charsets.US_ASCII)
    private const val SALT_LEN = 16
    private const val IV_LEN = 12
    private const val ITERATIONS = 120_000

    /**
     * Only the leading bytes decide, and a file shorter than MAGIC is never taken as encrypted.
     */
    fun isEncrypted(bytes: ByteArray): Boolean =
        bytes.size >= MAGIC.size && bytes.copyOfRange(0, MAGIC.size).contentEquals(MAGIC)

    fun encrypt(json: String, pass: String): ByteArray {
        if (pass.isEmpty()) return json.toByteArray(Charsets.UTF_8)
        val random = SecureRandom()
        val salt = ByteArray(SALT_LEN).also { random.nextBytes(it) }
        val iv = ByteArray(IV_LEN).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key(pass, salt), GCMParameterSpec(128, iv))
        // MAGIC is authenticated as associated data, so decrypt must feed the same bytes or
        // doFinal fails the tag check.
        cipher.updateAAD(MAGIC)
        return MAGIC + salt + iv + cipher.doFinal(json.toByteArray(Charsets.UTF_8))
    }

    /**
     * The backup's JSON, or null for an empty file. Throws for an encrypted backup whose passphrase is
     * wrong (or missing) or whose bytes were altered.
     */
    fun decrypt(bytes: ByteArray, pass: String): String? {
        if (bytes.isEmpty()) return null
        if (!isEncrypted(bytes)) return String(bytes, Charsets.UTF_8)
        require(pass.isNotEmpty()) { "passphrase required" }
        // The header is 4 + 16 + 12 = 32 bytes, and the ciphertext with its tag starts right after
        // it.
        val head = MAGIC.size + SALT_LEN + IV_LEN
        require(bytes.size > head) { "truncated backup" }
        val salt = bytes.copyOfRange(MAGIC.size, MAGIC.size + SALT_LEN)
        val iv = bytes.copyOfRange(MAGIC.size + SALT_LEN, head)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key(pass, salt), GCMParameterSpec(128, iv))
        cipher.updateAAD(MAGIC)
        return String(cipher.doFinal(bytes, head, bytes.size - head), Charsets.UTF_8)
    }

    private fun key(pass: String, salt: ByteArray): SecretKeySpec {
        // Derives a 256-bit key with 120,000 PBKDF2 rounds; clearPassword in finally wipes the
        // spec's copy of the passphrase even when derivation throws.
        val spec = PBEKeySpec(pass.toCharArray(), salt, ITERATIONS, 256)
        try {
            val raw = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
            return SecretKeySpec(raw, "AES")
        } finally {
            spec.clearPassword()
        }
    }
}
