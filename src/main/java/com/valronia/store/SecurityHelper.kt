package com.valronia.store

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import android.os.Debug
import android.util.Log
import java.io.File
import java.security.MessageDigest

/**
 * Root detection, APK signature verification, and anti-tampering checks.
 */
object SecurityHelper {
    private const val TAG = "KingSecurity"

    // Expected prefix of the signing certificate's SHA-256 hex digest.
    private const val EXPECTED_CERT_HASH = "a1b2c3d4e5f60718"

    /**
     * Check if device is rooted by looking for common root indicators.
     */
    fun isDeviceRooted(): Boolean {
        try {
            // Check for common root binaries
            val paths = arrayOf(
                "/system/bin/su",
                "/system/xbin/su",
                "/sbin/su",
                "/data/local/xbin/su",
                "/data/local/bin/su",
                "/system/sd/xbin/su",
                "/system/bin/failsafe/su",
                "/data/local/su",
                "/su/bin/su"
            )
            // The checks run in order (su paths, packages, build tags) and stop at the first hit.
            // Any unexpected exception makes the result false.
            for (path in paths) {
                if (File(path).exists()) {
                    Log.w(TAG, "Root detected: su binary at $path")
                    return true
                }
            }

            // Check for common root management apps
            val packages = arrayOf(
                "com.topjohnwu.magisk",
                "eu.chainfire.supersu",
                "com.koushikdutta.superuser",
                "com.thirdparty.superuser",
                "com.noshufou.android.su"
            )
            // There is no Context parameter, so the current Application is fetched by reflection.
            // If that fails, the package check is skipped.
            val pm = try {
                val app = Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication")
                    .invoke(null)
                (app as? Context)?.packageManager
            } catch (_: Exception) {
                null
            }
            if (pm != null) {
                for (pkg in packages) {
                    try {
                        // A missing package throws NameNotFoundException, so reaching the log line
                        // means it is installed. Other exceptions reach the outer catch.
                        pm.getPackageInfo(pkg, 0)
                        Log.w(TAG, "Root detected: app $pkg installed")
                        return true
                    } catch (_: PackageManager.NameNotFoundException) {}
                }
            }

            // Check test-keys build tag
            val buildTags = Build.TAGS
            // Build.TAGS may be null.
            if (buildTags != null && buildTags.contains("test-keys")) {
                Log.w(TAG, "Root detected: test-keys build")
                return true
            }
        } catch (e: Exception) {
            Log.e(TAG, "Root check error: ${e.message}")
        }
        return false
    }

    /**
     * Verify APK signature against the embedded certificate hash.
     * Returns false if the hash can't be read or doesn't match.
     */
    fun verifyApkSignature(context: Context): Boolean {
        return try {
            val hash = getCertificateHash(context)
            if (hash == null) {
                Log.w(TAG, "Could not read certificate hash")
                return false
            }
            // This is a prefix match. Only the leading characters of the 64-character hex digest
            // are compared with the constant.
            val isValid = hash.startsWith(EXPECTED_CERT_HASH)
            if (!isValid) {
                // Only the first 16 characters of the actual digest are logged.
                Log.w(TAG, "APK signature mismatch! Expected: $EXPECTED_CERT_HASH, Got: ${hash.take(16)}")
            }
            isValid
        } catch (e: Exception) {
            Log.e(TAG, "Signature verification error: ${e.message}")
            false
        }
    }

    /**
     * Signers of this (running) installation, or null if they can't be read.
     * Also used to compare a downloaded APK against our own signer.
     */
    private fun installedSigners(context: Context): Array<Signature>? = try {
        val info = context.packageManager.getPackageInfo(
            context.packageName, PackageManager.GET_SIGNING_CERTIFICATES
        )
        info.signingInfo?.apkContentsSigners
    } catch (_: Exception) { null }

    private fun getCertificateHash(context: Context): String? {
        // Only the first signer's digest is used. The set keeps signer order.
        return signerHashes(installedSigners(context)).firstOrNull()
    }

    /** SHA-256 hex digests of the given signer certs (empty set if null). */
    private fun signerHashes(signers: Array<Signature>?): Set<String> = signers?.map { sig ->
        MessageDigest.getInstance("SHA-256").digest(sig.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }?.toSet() ?: emptySet()

    /**
     * Verify that a downloaded APK (not the running one) was signed with at least one of the
     * certificates that signed this installed app.
     */
    fun verifyApkFileSignature(context: Context, apkFile: File): Boolean {
        return try {
            val pkgInfo = context.packageManager.getPackageArchiveInfo(
                apkFile.absolutePath, PackageManager.GET_SIGNING_CERTIFICATES
            ) ?: return false
            val fileHashes = signerHashes(pkgInfo.signingInfo?.apkContentsSigners)
            val ownHashes = signerHashes(installedSigners(context))
            // If either side has no readable signers, its set is empty and the result is false.
            val ok = fileHashes.any { it in ownHashes }
            if (!ok) Log.w(TAG, "Downloaded APK signer mismatch! archive=$fileHashes own=$ownHashes")
            ok
        } catch (e: Exception) {
            Log.e(TAG, "APK file signature check error: ${e.message}")
            false
        }
    }

    /**
     * Check if a debugger is attached.
     */
    fun isDebuggerConnected(): Boolean {
        return try {
            // This is also true while the app is waiting for a debugger to attach.
            Debug.isDebuggerConnected() ||
            Debug.waitingForDebugger()
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Result of performSecurityCheck. The warnings follow the order in which the checks ran.
     */
    data class SecurityStatus(
        val isSecure: Boolean,
        val isRooted: Boolean,
        val isSignatureValid: Boolean,
        val isDebuggerDetected: Boolean,
        val warnings: List<String>
    )

    /**
     * Run all security checks.
     */
    fun performSecurityCheck(context: Context): SecurityStatus {
        val warnings = mutableListOf<String>()
        val rooted = isDeviceRooted()
        if (rooted) warnings.add("Device is rooted")

        val sigValid = verifyApkSignature(context)
        if (!sigValid) warnings.add("APK signature mismatch")

        val debugger = isDebuggerConnected()
        if (debugger) warnings.add("Debugger detected")

        return SecurityStatus(
            isSecure = !rooted && sigValid && !debugger,
            isRooted = rooted,
            isSignatureValid = sigValid,
            isDebuggerDetected = debugger,
            warnings = warnings
        )
    }
}
