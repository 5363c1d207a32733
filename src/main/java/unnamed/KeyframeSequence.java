/*
 * Stores a fixed number of keyframes, each a time and a vector of floats, and blends between them
 * to give a value at any time. The private constructor sets the interpolation type before
 * allocating, because allocate checks that type against the component count, and then opens the
 * valid range to every keyframe. evaluate finds the two keyframes around a time, using its own
 * wrapping search in LOOP mode and locateKeyframeSegment otherwise. It leaves their indices and
 * times in the per-instance segment arrays, then blends each component linearly into the caller's
 * array.
 */
package unnamed;

/**
*	An array of keyframe times and their values.
*/

public final class KeyframeSequence extends Object3D {
	/**
	 * Interpolation types are checked only as the numeric range LINEAR to STEP, so the unnamed
	 * value 178 between SLERP and SQUAD is also accepted.
	 */
	public static final int LINEAR = 176;

	public static final int SLERP = 177;
	public static final int SQUAD = 179;
	public static final int STEP = 180;

	/**
	 * Repeat modes; locateKeyframe tests the literal 193, which equals LOOP.
	 */
	public static final int CONSTANT = 192;
	public static final int LOOP = 193;

	/**
	 * Set by allocate; setValidRange checks both indices against it.
	 */
	private int keyframeCount;
	/**
	 * Floats per keyframe value; evaluate blends only when this is 1 to 4.
	 */
	int componentCount;
	int interpolationType;
	/**
	 * Loop period, read only in LOOP mode to shift segment times across the wrap; setDuration
	 * stores it unchecked.
	 */
	int duration;
	int repeatMode;
	/**
	 * Inclusive range of keyframes that every lookup searches, set through setValidRange.
	 */
	private int firstIndex;
	int lastIndex;

	int[] keyframeTimes;
	float[][] keyframeValues;

	/**
	 * Scratch output of the lookup methods, overwritten on each evaluate; slots 0 and 1 hold the
	 * bracketing keyframe indices and their times.
	 */
	int[] segmentIndices;
	private int[] segmentTimes;

	/**
	 * Leaves every array unallocated, so setInterpolationType and allocate must run before
	 * keyframes are set or evaluated.
	 */
	protected KeyframeSequence() 
 {}

	private KeyframeSequence(int numKeyframes, int numComponents, int interpolationType) {
		// setting of default characteristics
		setInterpolationType(interpolationType);
		allocate(numKeyframes, numComponents);
		duration = 0;
		repeatMode = CONSTANT;
		// Starts with the full range, e.g. 5 keyframes give 0 to 4.
		setValidRange(0, numKeyframes - 1);
	}

	/**
	 * Also replaces the segment scratch arrays with ones sized for the type: one index and no
	 * times for STEP, two of each for LINEAR and SLERP, four for SQUAD and 178.
	 */
	protected final void setInterpolationType(int type) {
		if (type < LINEAR) {
			throw (new IllegalArgumentException("interpolation type not valid, < LINEAR"));
		}
		if (type > STEP) {
			throw (new IllegalArgumentException("interpolation type not valid, > STEP"));
		}
		interpolationType = type;
		// alloc memory for segment indices & times
		if (interpolationType == STEP) {
			segmentIndices = new int[1];
			segmentTimes = null;
		} else if ((interpolationType == LINEAR) || 
				(interpolationType == SLERP)) {
			// LINEAR, SLERP
			segmentIndices = new int[2];
			segmentTimes = new int[2];
		} else if ((interpolationType == SQUAD) || 
				(interpolationType == 178)) {
			// SQUAD and type 178
			segmentIndices = new int[4];
			segmentTimes = new int[4];
		}
	}

	/**
	 * Replaces any earlier keyframe arrays and drops their contents; firstIndex and lastIndex are
	 * not reset here, so the constructor follows with setValidRange.
	 */
	protected final void allocate(int numKeyframes, int numComponents) {
		if (numKeyframes < 1) {
			throw (new IllegalArgumentException("numKeyframes < 1"));
		}
		if (numComponents < 1) {
			throw (new IllegalArgumentException("numComponents < 1"));
		}
		// These checks read interpolationType, so they only take effect if setInterpolationType
		// ran first; SLERP and SQUAD need exactly 4 components.
		if ((interpolationType == SLERP) && 
				(numComponents != 4) ) {
			throw (new IllegalArgumentException("SLERP is only valid for quaternions"));
		}
		if ((interpolationType == SQUAD) && 
				(numComponents != 4)) {
			throw (new IllegalArgumentException("SQUAD is only valid for quaternions"));
		}
		keyframeCount = numKeyframes;
		// number of components for value_
		componentCount = numComponents;
		// array of keyframes time
		keyframeTimes = new int[keyframeCount];
		keyframeValues = new float[keyframeCount][];
		for (int i = 0; i < keyframeCount; i++) {
			keyframeValues[i] = new float[componentCount];
		}
	}

	protected final void setDuration(int duration) {
		this.duration = duration;
	}

	/**
	 * The values are copied, so the caller may reuse its array for the next keyframe.
	 */
	protected final void setKeyframe(int index, int time, float[] value) {
		// index must be below the keyframe count and value must hold at least componentCount
		// floats, or the array access or copy throws.
		keyframeTimes[index] = time;
		System.arraycopy(value, 0, keyframeValues[index], 0, componentCount);
	}

	/**
	 * The copy gets its own keyframe arrays holding the same times and values; the tag and tracks
	 * are copied by the base class.
	 */
	public final Object3D duplicate() {
		KeyframeSequence d = 
				new KeyframeSequence(keyframeCount, componentCount, interpolationType);
		for (int i = 0; i < keyframeCount; i++) {
			d.setKeyframe(i, keyframeTimes[i], keyframeValues[i]);
		}
		d.duration = duration;
		d.repeatMode = repeatMode;
		// Replaces the full range that the constructor set with the source's range.
		d.setValidRange(firstIndex, lastIndex);
		
		super.copyInto(d);

		return d;
	}

	/**
	 * Overrides the base method, so a null array is not rejected here.
	 */
	protected final void sample(int index, float[] values) {
		// keyframe sequences take no sampled values
	}

	/**
	 * Each index must lie in 0 to keyframeCount - 1; a first index greater than the last passes
	 * these checks but makes the lookup methods throw Error.
	 */
	public final void setValidRange(int firstIndex, int lastIndex) {
		if (firstIndex < 0) {
			throw (new IndexOutOfBoundsException("first < 0"));
		}
		if (firstIndex >= keyframeCount) {
			throw (new IndexOutOfBoundsException("first >= getKeyframeCount()"));
		}
		if (lastIndex < 0) {
			throw (new IndexOutOfBoundsException("last < 0"));
		}
		if (lastIndex >= keyframeCount) {
			throw (new IndexOutOfBoundsException("last >= getKeyframeCount()"));
		}
		this.firstIndex  = firstIndex;
		this.lastIndex = lastIndex;
	}

	/**
	 * Finds the keyframe at or before time and stores its index only in segmentIndices[0]. Before
	 * the first keyframe it picks lastIndex in LOOP mode and firstIndex otherwise, and past the
	 * last keyframe it picks lastIndex. For times 0, 100, 200 and time 150, the loop matches at i
	 * = 2 and stores 1.
	 */
	static final void locateKeyframe(KeyframeSequence keyframeSequence, float time) 
			 {
		final int firstIndex = keyframeSequence.firstIndex;
		final int lastIndex = keyframeSequence.lastIndex;
		final int[] times = keyframeSequence.keyframeTimes;
		final int[] indices = keyframeSequence.segmentIndices;
		if (firstIndex <= lastIndex) {
			if (time < times[firstIndex]) {
				if (keyframeSequence.repeatMode == 193) {
					indices[0] = lastIndex;
				} else {
					indices[0] = firstIndex;
				}
			} else {
				if (time > times[lastIndex]) {
					indices[0] = lastIndex;
				} else {
					int t0 = times[firstIndex];
					for (int i = firstIndex + 1; i <= lastIndex; i++) {
						int t = times[i];
						if ((time >= t0) && 
								(time < t)) {
							indices[0] = i - 1;
							return;
						}
						t0 = t;
					}
					// unable to locate
					indices[0] = lastIndex;
					return ;
				}
			}
		} else {
			throw (new Error("overlapping valid ranges not implemented"));
		}
	}

	/**
	 * Fills both segment slots for non-looping evaluation. Before the first keyframe both slots
	 * hold firstIndex, and at or after the last keyframe both hold lastIndex, so the segment has
	 * zero length and evaluate returns that keyframe's value unchanged.
	 */
	private final static void locateKeyframeSegment(KeyframeSequence keyframeSequence, float time) 
			 {
		final int firstIndex = keyframeSequence.firstIndex;
		final int lastIndex = keyframeSequence.lastIndex;
		final int[] times = keyframeSequence.keyframeTimes;
		final int[] indices = keyframeSequence.segmentIndices;
		final int[] segmentTimes = keyframeSequence.segmentTimes;
		if (firstIndex <= lastIndex) {
			if (time < times[firstIndex]) {
				indices[0] = firstIndex;
				indices[1] = firstIndex;
				segmentTimes[0] = times[firstIndex];
				segmentTimes[1] = times[firstIndex];
			} else {
				// get this keyframe index
				int index;
				if (time > times[lastIndex]) {
					index = lastIndex;
				} else {
					// Default for a time equal to the last keyframe time, which the strict loop
					// test never matches.
					index = lastIndex;
					int t0 = times[firstIndex];
					int i;
					for (i = firstIndex + 1; i <= lastIndex; i++) {
						int t = times[i];
						if ((time >= t0) && 
								(time < t)) {
							index = i - 1;
							break;
						}
						t0 = t;
					}
				}
				indices[0] = index;
				segmentTimes[0] = times[index];
				// get next index
				int secondIndex = index + 1;
				if (secondIndex > lastIndex) {
					indices[1] = lastIndex;
					segmentTimes[1] = times[lastIndex];
				} else {
					indices[1] = secondIndex;
					segmentTimes[1] = times[secondIndex];
				}
			}
		} else {
			throw (new Error("overlapping valid ranges not implemented"));
		}
	}

	void evaluate(float time, float[] value) {
		if (repeatMode == LOOP) {
			// In LOOP mode a time before the first keyframe interpolates from the last keyframe
			// back to the first, shifting the last keyframe's time back by duration; e.g. duration
			// 1000, times 100..900 gives a segment from -100 to 100.
			int index0;
			int index1;
			int time0;
			int time1;
			final int firstIndex = this.firstIndex;
			final int lastIndex = this.lastIndex;
			final int[] times = this.keyframeTimes;
			final int[] indices = this.segmentIndices;
			final int[] t = this.segmentTimes;
			if (firstIndex <= lastIndex) {
				if (time < times[firstIndex]) {
					// wrap around from the last keyframe to the first
					index0 = lastIndex;
					index1 = firstIndex;
					time0 = (times[lastIndex] - duration);
					time1 = times[firstIndex];
					indices[0] = index0;
					indices[1] = index1;
					t[0] = time0;
					t[1] = time1;
				} else {
					// get this keyframe index
					int index;
					if (time > times[lastIndex]) {
						index = lastIndex;
					} else {
						index = lastIndex;
						int t0 = times[firstIndex];
						int i;
						for (i = firstIndex + 1; i <= lastIndex; i++) {
							int tt = times[i];
							if ((time >= t0) && 
									(time < tt)) {
								index = i - 1;
								break;
							}
							t0 = tt;
						}
					}
					index0 = index;
					time0 = times[index];
					// get next index, wrapping to the first keyframe
					int secondIndex = index + 1;
					if (secondIndex > lastIndex) {
						index1 = firstIndex;
						// Past the last keyframe, the segment runs to the first keyframe shifted
						// forward by duration; e.g. duration 1000, times 100..900 and time 950
						// give time0 900, time1 1100 and a blend factor of 0.25.
						time1 = (duration + times[firstIndex]);
						indices[0] = index0;
						indices[1] = index1;
						t[0] = time0;
						t[1] = time1;
					} else {
						index1 = secondIndex;
						time1 = times[secondIndex];
						indices[0] = index0;
						indices[1] = index1;
						t[0] = time0;
						t[1] = time1;
					}
				}
			} else {
				throw (new Error("overlapping valid ranges not implemented"));
			}
		} else {
			locateKeyframeSegment(this, time);
		}
		final int[] indices = segmentIndices;
		final int index0 = indices[0];
		final int index1 = indices[1];
		final float[][] values = keyframeValues;
		final float[] start = values[index0];
		final float[] end = values[index1];
		final int time0 = segmentTimes[0];
		final int time1 = segmentTimes[1];
		// normalized time in range [time0, time1]
		float t = ((time1 - time0) > 
				0) ? ((time - time0) / ((time1 - time0))) : 0.0F;
		// The cases have no break, so 4 components set indices 3 down to 0 and 1 component sets
		// only index 0; any other count writes nothing.
		switch (componentCount) {
		case 4:
		{
			float s = 1.0F - t;
			float v3 = (start[3] * s);
			float v3s = (end[3] * t);
			value[3] = (v3 + v3s);
		}
		case 3:
		{
			float s = 1.0F - t;
			float v2 = (start[2] * s);
			float v2s = (end[2] * t);
			value[2] = (v2 + v2s);
		}
		case 2:
		{
			float s = 1.0F - t;
			float v1 = (start[1] * s);
			float v1s = (end[1] * t);
			value[1] = (v1 + v1s);
		}
		case 1:
			float s = 1.0F - t;
			float v0 = (start[0] * s);
			float v0s = (end[0] * t);
			value[0] = (v0 + v0s);
		default:
			break;
		}
	}
}
