/*
 * IOException for a failed Sinf extraction that includes the asset's item id, file path and
 * extraction error text.
 */
package com.apple.android.music.playback.model;

import java.io.IOException;

import media.MediaAsset;

public class SinfExtractionException extends IOException {

    /**
     * The asset is dereferenced here, so it must not be null; a null extractionError appears as
     * "null" in the message.
     */
    public SinfExtractionException(MediaAsset asset, String extractionError) {
        super("Sinf Extraction Error for item id: " + asset.getItemId() + " filePath: " + asset.getFilePath() + " msg: " + extractionError);
    }
}
