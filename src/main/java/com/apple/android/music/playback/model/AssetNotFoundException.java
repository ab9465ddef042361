/*
 * IOException raised when no media asset can be found; the message includes the asset's item id.
 */
package com.apple.android.music.playback.model;

import java.io.IOException;

import media.MediaAsset;

public final class AssetNotFoundException extends IOException {

    /**
     * Dereferences the asset to read its item id, so asset must not be null.
     */
    public AssetNotFoundException(MediaAsset asset) {
        super("No asset found for item id: " + asset.getItemId());
    }
}
