package unnamed;

/**
 * Maps world time to the time of a keyframe sequence and weights the sampled values: the
 * sequence time is value + velocity * (worldTime - time), and every value is multiplied by scale.
 */
public final class Scaler extends Object3D {
	float value;
	int time;
	float velocity;
	float scale = 1.0f;

	/**
	 * The active range is read from the model but not applied: a track has no inactive result.
	 */
	public final void setRange(int start, int end) {
	}

	public final float valueAt(int worldTime) {
		// For example, value 2, velocity 0.5, time 100 and world time 140 give 22. scale is not
		// applied here.
		return value + velocity * (worldTime - time);
	}

	public final float sequenceTimeAt(int worldTime) {
		return valueAt(worldTime);
	}
}
