package unnamed;

/**
 * Index buffer of one submesh of a {@link Mesh}; it has no content of its own.
 */
public final class Submesh extends Object3D {
}
