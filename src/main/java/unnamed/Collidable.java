package unnamed;

/**
 * Maps the ids stored in the items of resource 32 (/ag), one for each RacerCar type, to the model
 * codes of the objects on the track.
 */
public interface Collidable {

    /**
     * Indexed by the id stored in each item of resource 32.
     */
    short[] collisionCodes = {
        1286
    };
}
