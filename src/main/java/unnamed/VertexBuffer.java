package unnamed;

/**
 * Vertex data shared by the submeshes of a {@link Mesh}; it has no content of its own.
 */
public final class VertexBuffer extends Object3D {
}
