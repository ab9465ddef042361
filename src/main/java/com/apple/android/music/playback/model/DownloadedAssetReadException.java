/*
 * IOException for a downloaded asset that exists but cannot be read; the message records its item
 * id, protection type and file path.
 */
package com.apple.android.music.playback.model;

import java.io.IOException;

import media.MediaAsset;

public class DownloadedAssetReadException extends IOException {

    /**
     * The asset is dereferenced while the message is built, so it must not be null.
     */
    public DownloadedAssetReadException(MediaAsset asset, int protectionType) {
        super("Can't read downloaded asset with item id: " + asset.getItemId() + " protectionType: " + protectionType + " filePath: " + asset.getFilePath());
    }
}
