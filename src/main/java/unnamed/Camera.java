/*
 * Holds a camera's projection settings, transform and value arrays as public fields, adding no
 * behaviour to SceneNode.
 */
package unnamed;

/**
*	A camera class.
*/

public final class Camera extends SceneNode {
	public int projection = 48;
	public float fieldOfView;
	public float aspectRatio;
	public float minimum;
	public float maximum;
	public FixedMatrix transform = 
			new FixedMatrix();
	public boolean enabled = true;
	public float[] values;
	public int[] matrixValues;
}
