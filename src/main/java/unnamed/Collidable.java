package unnamed;

/**
 * Maps the ids stored in the shop items of resource 32 (/ag) to item codes.
 */
public interface Collidable {

    short[] collisionCodes = {
    };
}
