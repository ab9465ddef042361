/*
 * Package-private interface with a single accessor for an integer index.
 */
package com.apple.android.music.playback.queue;

interface Indexed {
    int getIndex();
}
