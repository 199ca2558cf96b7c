package com.valronia

import com.valronia.crypto.BackupCrypto

/** Расшифровать бэкап паролем ([BackupCrypto]). */
fun decryptBackup(bytes: ByteArray, pass: String): String? = BackupCrypto.decrypt(bytes, pass)
