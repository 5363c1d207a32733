/*
 * Base class that gives each object an integer tag and an optional list of keyframe tracks, and
 * walks the object graph that getReferences exposes. animate first animates every reference, then
 * passes each track's value for the time to sample under the track's property, then calls
 * onAnimate. duplicate builds a new instance through the class's no-argument constructor and uses
 * copyInto to carry state over.
 */
package unnamed;

import java.util.Vector;

/**
* Baseclass for all objects.
*/

public abstract class Object3D {
	private Vector tracks;
	int tag;

	protected Object3D() 
 {}

	// Operations 
	public final void addTrack(KeyframeTrack track) {
		if (track == null) {
			throw (new NullPointerException("animationTrack is null"));
		}
		if (tracks == null) {
			tracks = new Vector();
		}
		tracks.addElement(track);
	}

	/**
	 * Returns the smallest result of any referenced object, or 2147483647 (Integer.MAX_VALUE) when
	 * there are none; e.g. references returning 500 and 300 give 300.
	 */
	public final int animate(int time) {
		int validUntil = 2147483647;
		// getReferences runs twice: with null to get the count, then with an array of that size to
		// fill it.
		int referenceCount = 
				getReferences((Object3D[]) null);
		if (referenceCount > 0) {
			int i;
			Object3D[] references = new Object3D[referenceCount];
			getReferences(references);
			for (i = 0; i < references.length; i++) {
				Object3D reference = references[i];
				if (reference == null) {
					throw (new NullPointerException("a reference is null"));
				}
				int t = reference.animate(time);
				if (t < validUntil) {
					validUntil = t;
				}
			}
		}
		int i;
		
		for (i = 0; i < getTrackCount(); i++) {
			KeyframeTrack animTrack = getTrack(i);
			float[] value = animTrack.evaluateAt(time);
			sample(animTrack.property, value);
		}
		
		onAnimate(time);
		return validUntil;
	}

	protected void onAnimate(int time) {}

	protected void sample(int property, float[] value) {
		if (value == null) {
			throw (new NullPointerException("value is null"));
		}
	}

	/**
	 * Needs a reachable no-argument constructor; otherwise the reflection failure becomes an
	 * IllegalStateException.
	 */
	public Object3D duplicate() {
		Class classType = getClass();
		Object3D d;
		try {
			d = (Object3D) classType.newInstance();
		} catch (InstantiationException exception) {
			throw (new IllegalStateException("unable to instantiate duplicate"));
		} catch (IllegalAccessException exception) {
			throw (new IllegalStateException("unable to access duplication constructor"));
		}
		copyInto(d);
		return d;
	}

	/**
	 * Appends the same track objects to the target's list, so the source and the copy share
	 * tracks.
	 */
	protected void copyInto(Object3D target) {
		target.tag = tag;
		for (int i = 0; i < getTrackCount(); i++) {
			target.addTrack(getTrack(i));
		}
	}

	/**
	 * Searches depth first, checking this object before its references, and returns the first
	 * match or null.
	 */
	public final Object3D findById(int id) {
		Object3D object = null;

		if (tag == id) {
			object = this;
		} else {
			int referenceCount = getReferences(null);
			if (referenceCount > 0) {
				int i;
				Object3D[] references = 
					new Object3D[referenceCount];
				getReferences(references);
				for (i = 0; i < references.length; i++) {
					if ((object = references[i].findById(id)) != null) {
						break;
					}
				}
			}
		}
		return object;
	}

	private KeyframeTrack getTrack(int index) {
		if (index >= getTrackCount()) {
			throw (new IndexOutOfBoundsException("index > getAnimationTrackCount"));
		}
		return (KeyframeTrack) tracks.elementAt(index);
	}

	private int getTrackCount() {
		return (tracks == null) ? 0 : tracks.size();
	}

	public int getReferences(Object3D[] references) {
		int referenceCount = 0;
		int index = 0;
		referenceCount += getTrackCount();
		if (references != null) {
			if (references.length < referenceCount) {
				throw (new 
						IndexOutOfBoundsException("references.length < referenceCount"));
			}
			int i;
			for (i = 0; i < getTrackCount(); i++) {
				references[index++] = (getTrack(i));
			}
		}
		return referenceCount;
	}
}
