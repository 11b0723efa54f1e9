/*
 * Keeps the server endpoint and an encrypted session token in private SharedPreferences. The token
 * is sealed with AES-GCM under a key held in the Android keystore, with the current baseUrl as
 * associated data, so a token decrypts only for the endpoint it was saved under. Changing the
 * endpoint drops the token, and the init block runs a one-time migration before any other use.
 */
package com.solmedex.app

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class SessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("solmedex_session", Context.MODE_PRIVATE)
    private val alias = "solmedex.session.key.v1"

    init {
        // One-time migration: drop emulator/unset endpoints, re-bind former beta sessions to the hosted endpoint
        if (!prefs.getBoolean("hosted_endpoint_migrated", false)) {
            val endpoint = prefs.getString("endpoint", null)
            val editor = prefs.edit()
            // There is no else branch, so any other stored endpoint is kept as it is; the flag is
            // still set, so this block never runs again.
            when (endpoint) {
                // With no stored endpoint or the emulator one, both the endpoint and the token are
                // dropped.
                null, EMULATOR_ENDPOINT -> editor.remove("endpoint").remove("session")
                FORMER_BETA_ENDPOINT -> {
                    val token = prefs.getString("session", null)
                    val migrated = token?.let {
                        // Re-seals the token with the hosted endpoint as associated data, which
                        // matches what baseUrl returns once the endpoint key is removed; any
                        // failure yields null.
                        runCatching { encrypt(decrypt(it, endpoint), HOSTED_ENDPOINT) }.getOrNull()
                    }
                    // putString with a null value acts as remove, so a token that can't be
                    // migrated is dropped.
                    editor.remove("endpoint").putString("session", migrated)
                }
            }
            editor.putBoolean("hosted_endpoint_migrated", true).apply()
        }
    }

    private fun key(): SecretKey {
        // The keystore must be loaded before it can be queried, and key() runs on every encrypt
        // and decrypt call.
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey(alias, null) as? SecretKey)?.let { return it }
        // The key is made only when the alias is missing, for GCM without padding, matching the
        // cipher transformation used below.
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build())
        return generator.generateKey()
    }

    var baseUrl: String
        get() = prefs.getString("endpoint", null) ?: HOSTED_ENDPOINT
        set(value) = setEndpoint(value)

    fun setEndpoint(value: String) {
        val parsed = endpoint(value)
        // Only a real change stores the endpoint and drops the token, whose associated data would
        // no longer match.
        if (parsed != baseUrl) {
            prefs.edit().putString("endpoint", parsed).remove("session").apply()
        }
    }

    // Stored as "<iv>.<ciphertext>"; the endpoint is bound as associated data
    private fun decrypt(session: String, origin: String): String {
        // Input without a dot throws here, and the callers catch it.
        val (iv, data) = session.split('.', limit = 2)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The tag is 128 bits, so a different origin or altered data makes doFinal throw.
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)))
        cipher.updateAAD(origin.toByteArray())
        return String(cipher.doFinal(Base64.decode(data, Base64.NO_WRAP)))
    }

    private fun encrypt(value: String, origin: String): String {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed, so the cipher picks a fresh one, which is read back from cipher.iv.
        cipher.init(Cipher.ENCRYPT_MODE, key())
        // Associated data must be added before doFinal.
        cipher.updateAAD(origin.toByteArray())
        val iv = Base64.encodeToString(cipher.iv, Base64.NO_WRAP)
        val encrypted = Base64.encodeToString(cipher.doFinal(value.toByteArray()), Base64.NO_WRAP)
        return "$iv.$encrypted"
    }

    var token: String
        get() {
            val encrypted = prefs.getString("session", null) ?: return ""
            // Any decrypt failure deletes the stored token and returns an empty string, the same
            // value as when no token is stored.
            return runCatching { decrypt(encrypted, baseUrl) }.getOrElse {
                prefs.edit().remove("session").apply()
                ""
            }
        }
        set(value) {
            // Blank values clear the token instead of being encrypted.
            if (value.isBlank()) prefs.edit().remove("session").apply()
            else prefs.edit().putString("session", encrypt(value, baseUrl)).apply()
        }

    private companion object {
        /**
         * Used only by the migration in init.
         */
        @Deprecated("Legacy endpoint kept for migration")
        const val EMULATOR_ENDPOINT = "http://10.0.2.2:8000"

        @Deprecated("Legacy endpoint kept for migration")
        const val FORMER_BETA_ENDPOINT = "https://former-beta.example"
    }
}
