/*
 * IOException for a downloaded asset that cannot be found; the message records its item id,
 * protection type and file path.
 */
package com.apple.android.music.playback.model;

import java.io.IOException;

import media.MediaAsset;

public class DownloadedAssetNotFoundException extends IOException {

    /**
     * Both getters are called while the message is built, so asset must not be null.
     */
    public DownloadedAssetNotFoundException(MediaAsset asset, int protectionType) {
        super("No downloaded asset found for item id: " + asset.getItemId() + " protectionType: " + protectionType + " filePath: " + asset.getFilePath());
    }
}
