package unnamed;

/**
 * An axis-aligned rectangle on the ground plane, in world x and z; a track section's bounds.
 */
final class Zone {
  /**
   * The fields are set directly; nothing here keeps the minimum below the maximum.
   */
  int minX;
  int minZ;
  int maxX;
  int maxZ;
}
