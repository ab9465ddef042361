/*
 * Picks the file manager: an encrypted one when the key store yields a key for the alias,
 * otherwise plain unencrypted file access.
 */
package com.cyvazo.sdk.common.storage.filemanager

import android.content.Context
import com.cyvazo.sdk.common.storage.KeyStoreKeyProvider

internal object FileManagerFactory {

    fun createEncryptedFileManagerIfPossible(context: Context, keyAlias: String): IFileManager {
        return KeyStoreKeyProvider(context, keyAlias)
                .getOrCreateKey()?.let { EncryptedFileManager(it) } ?: PlainFileManager()
    }
}
