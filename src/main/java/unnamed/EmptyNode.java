/*
 * Object3D subclass that adds no fields or behaviour of its own.
 */
package unnamed;

public final class EmptyNode extends Object3D
{
}
