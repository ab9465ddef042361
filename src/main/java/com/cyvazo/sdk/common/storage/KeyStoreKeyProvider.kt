/*
 * Supplies an AES-256 key from the Android Keystore under a given alias, reusing an existing entry
 * or else generating one. The key is limited to CBC with PKCS7 padding, which matches the byte
 * array encrypt and decrypt extensions. The keystore is loaded once at construction. StrongBox
 * backing is requested only on API 28 and above, and only when the device reports the feature.
 */
package com.cyvazo.sdk.common.storage

import android.annotation.TargetApi
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

internal class KeyStoreKeyProvider(context: Context, private val keyAlias: String) {

    private val strongBoxAvailable: Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        hasStrongBox(context)
    } else {
        false
    }
    private val keyStore: KeyStore?

    init {
        keyStore = KeyStore.getInstance(ANDROID_KEYSTORE)
        // load(null) must run before any alias lookup, because the Android Keystore takes no input
        // stream.
        keyStore?.load(null)
    }

    private fun createKey(): SecretKey {
        val builder = KeyGenParameterSpec.Builder(
            keyAlias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
            .setKeySize(256)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            builder.setIsStrongBoxBacked(strongBoxAvailable)
        }

        val keyGenParamSpec = builder.build()

        val keyGenerator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            ANDROID_KEYSTORE
        )

        keyGenerator.init(keyGenParamSpec)

        return keyGenerator.generateKey()
    }

    @Suppress("SwallowedException")
    fun getOrCreateKey(): SecretKey? {
        // An existing alias is reused, so the key survives across instances and data encrypted
        // earlier stays decryptable.
        return if (keyStore != null && keyStore.containsAlias(keyAlias)) {
            keyStore
                .getKey(keyAlias, null)
                .let { it as SecretKey }
        } else {
            // Any failure while generating the key is swallowed and reported as a null key.
            try {
                createKey()
            } catch (e: Exception) {
                null
            }
        }
    }

    companion object {
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"

        @TargetApi(Build.VERSION_CODES.P)
        fun hasStrongBox(context: Context): Boolean =
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE)
    }
}
