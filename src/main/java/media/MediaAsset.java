package media;

/**
 * One playable asset of a queue item: its item id and, once downloaded, its file.
 */
public interface MediaAsset {
    String getItemId();

    String getFilePath();
}
