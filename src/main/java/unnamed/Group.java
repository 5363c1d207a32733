package unnamed;

/**
* A group node that adds no members of its own.
*/

public final class Group extends GroupNode {
}
