package unnamed;

/**
 * Object3D with no state; the width and height arguments are ignored.
 */
public class EmptyObject3D extends Object3D {

	public EmptyObject3D() {
		// Do nothing
	}

	public EmptyObject3D(int width, int height) {
		// Do nothing
	}

}
