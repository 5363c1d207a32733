package unnamed;

/**
 * The resource paths and their expected sizes, by resource index; the same tables as LevelIds.
 */
public interface ResourceIndex {

    /**
     * These are the same arrays as in LevelIds, not copies, so a change shows in both.
     */
    String[] paths = LevelIds.leveldatapaths;

    int[] sizes = LevelIds.fileSizes;
}
