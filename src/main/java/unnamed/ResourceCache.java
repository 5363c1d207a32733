package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
*	A cache for resources.
*/
public final class ResourceCache implements IndexTable, 
												Collidable, 
												LevelIds, 
												ResourceIndex, 
												KeyMap, 
												KeyTableA, 
												KeyTableB, 
												KeyTableC, 
												CodeTable, 
												LookupTables {
	private Object[] cachedObjects = new Object[100];
	private byte[] cacheTypes = new byte[100];
	private short[] cacheKeys = new short[100];
	private byte[] usageCounts = new byte[7];
	private byte[] usageLimits = new byte[7];
	private byte[] lastSlots = new byte[7];

	public ResourceCache() {
		GameScreen.fillShorts(cacheKeys, ((short) -1));
		GameScreen.fillBytes(usageCounts, ((byte) 0));
		GameScreen.fillBytes(usageLimits, ((byte) 100));
		GameScreen.fillBytes(lastSlots, ((byte) 0));
	}

	// Operations 
	public static Image createImage(int imageId) {
		Image image = null;
		try {
			image = Image.createImage(paths[imageId]);
		} catch (Throwable cause) {
			return null;
		}
		return image;
	}

	public final InputStream openStream(int id) { 
		return getClass().getResourceAsStream(paths[id]);
	}

	private static Object3D[] loadResources(int id) {
		Object3D[] group = null;
		String path = paths[id];
		try {
			group = ModelLoader.loadSections(path);
		} catch (Throwable cause) {
			return null;
		}
		return group;
	}

	public final SceneNode loadSprite(int id) {
		SceneNode sprite = null;
		Object3D[] loaded = 
				loadResources(id);
		if (loaded != null) {
			sprite = ((SceneNode) loaded[0]);
		}
		return sprite;
	}

	public final EmptyObject3D loadGroup(int id) {
		EmptyObject3D mainGroup = null;
		Object3D[] loaded = 
				loadResources(id);
		if (loaded != null) {
			mainGroup = (EmptyObject3D) loaded[0];
		}
		return mainGroup;
	}

	public final void setUsageLimit(int type, int limit) {
		// -1 means the full cache size of 100.
		if (limit == -1) {
			limit = 100;
		}
		// Type codes are 1..7, stored at index type - 1.
		usageLimits[type - 1] = ((byte) limit);
	}

	private Object acquire(int key, int type) {
		int slot = -1;
		Object object = null;
		int cacheType = 0;
		
		cacheType = GameScreen.getInstance().classifyKind(key);
		int typeIndex;
		
		// try get object from cache by matching key
		slot = 
				GameScreen.indexOfKey(key, cacheKeys);
		// if key not found in cache
		if (slot == -1) {
			// create and store
			int typeCode = cacheType & 0x07;
			// typed resources are limited per type
			if ((typeIndex = typeCode - 1) != -1) {
				// if not enough space left for type, then release some
				if (usageCounts[typeIndex] >= usageLimits[typeIndex]) {
					// try get a slot of this type after the last used one
					int releaseSlot = GameScreen.indexOfByteFrom(typeCode, cacheTypes, lastSlots[typeIndex] + 1);
					// if fail, then get slot of type
					if (releaseSlot == -1) {
						releaseSlot = GameScreen.indexOfByte(typeCode, cacheTypes);
					}
					releaseSlot(releaseSlot);
				}
				// New entries are placed from the type's last slot onward, falling back to any
				// free slot.
				slot = GameScreen.indexOfShortFrom(-1, cacheKeys, lastSlots[typeIndex]);
				// if fail, then get any free slot
				if (slot == -1) {
					slot = GameScreen.indexOfKey(-1, cacheKeys);
				}
				lastSlots[typeIndex] = ((byte) slot);
			} else {
				slot = GameScreen.indexOfKey(-1, cacheKeys);
			}
			// load resource by requested kind
			if (type == 0) {
				object = loadGroup(key);
			} else if (type == 1) {
				object = loadSprite(key);
			} else {
				object = loadResources(key);
			}
			// store resources if load successfull
			if (object != null) {
				cacheTypes[slot] = ((byte) cacheType);
				cacheKeys[slot] = ((short) key);
				cachedObjects[slot] = object;
				// Only a stored entry counts towards the type's limit.
				if (typeCode != 0) {
					usageCounts[typeIndex]++;
				}
			}
		} else {// get object from cache
			object = cachedObjects[slot];
		}
		return object;
	}

	public final EmptyObject3D getGroup(int id) {
		EmptyObject3D group = null;

		group = (EmptyObject3D) acquire(id, 0);
		return group;
	}

	public final SceneNode getSpriteCopy(int resourceId) {
		SceneNode sprite = null;
		Object3D original = ((Object3D) acquire(resourceId, 1));

		sprite = ((SceneNode) original.duplicate());

		return sprite;
	}

	public final SceneNode loadModel(int id) {
		SceneNode sprite = null;

		// the high byte selects the resource group
		int section = id >> 8 & 0xFF;
		int resourceGroupId = KeyTableB.modelGroupIds[section];

		// acquire all sprites of the group
		Object3D[] sprites = 
				(Object3D[]) acquire(resourceGroupId, 2);

		// The low byte is the index within the loaded group.
		id &= ~0xFF00;

		sprite = ((SceneNode) sprites[id].duplicate());

		return sprite;
	}

	public final void release(int typeCode) {
		int i = 0;

		byte[] types = cacheTypes;
		do {
			byte cachedType = types[i];
			// Entries with bit 0x10 set are kept; a type code of 0 frees every other entry, otherwise
			// only those whose type code matches.
			if ((cachedType & 0x10) == 0) {
				if (typeCode == 0) {
					releaseSlot(i);
				} else if ((cachedType & 0x07) == typeCode) {
					releaseSlot(i);
				}
			}
		} while (++i < 100);

		// ...and release the resources
		GameScreen.collectGarbage();
	}

	private void releaseSlot(int slot) {
		// release slot
		int type = cacheTypes[slot] & 0x07;
		if (type != 0) {
			usageCounts[type - 1]--;
		}
		cacheTypes[slot] = 0;
		cacheKeys[slot] = -1;
		cachedObjects[slot] = null;
	}

}
