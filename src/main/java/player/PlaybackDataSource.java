package player;

/**
 * Where a queue item reads its assets from once prepared.
 */
public interface PlaybackDataSource {
}
