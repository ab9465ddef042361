package media;

/**
 * An entry that the playback queue store keeps for an asset.
 */
public interface QueueEntry {
}
