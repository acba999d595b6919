package com.dalsavex.fx3d;

import com.dalsavex.fx3d.scene.SceneShader;
import com.dalsavex.fx3d.texture.Texture;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Settings shared by every scene, and the GL resources made for them on the draw thread.
 */
public class Global {
	/**
	 * Long.MAX_VALUE means no budget until setMaxMemorySize is called, so nothing is freed for
	 * size.
	 */
	private static long sMaxMemorySize = Long.MAX_VALUE;
	private static long sUsedMemorySize;
	private static int sSurfaceWidth;
	private static int sSurfaceHeight;

	// Uploaded textures with their sizes in bytes, least recently drawn first.
	private static final LinkedHashMap<Texture, Integer> sResidentTextures = new LinkedHashMap<Texture, Integer>(16, 0.75f, true);

	/**
	 * The texture memory budget: past it, the least recently drawn textures are freed and
	 * uploaded again when next drawn.
	 */
	public static void setMaxMemorySize(long bytes) {
		sMaxMemorySize = bytes;
	}

	public static void setSurfaceSize(int width, int height) {
		sSurfaceWidth = width;
		sSurfaceHeight = height;
	}

	public static int getSurfaceWidth() {
		return sSurfaceWidth;
	}

	public static int getSurfaceHeight() {
		return sSurfaceHeight;
	}

	/**
	 * Deletes every texture and the shader program; each is made again when next drawn. Call on
	 * the draw thread before its GL context goes.
	 */
	public static void freeGLResources() {
		// A copy is iterated because release() calls onTextureReleased, which removes from the
		// map; removing while iterating the map itself would throw
		// ConcurrentModificationException.
		for (Texture texture : new ArrayList<Texture>(sResidentTextures.keySet())) {
			texture.release();
		}
		SceneShader.release();
	}

	public static void onTextureUploaded(Texture texture, int byteCount) {
		sResidentTextures.put(texture, byteCount);
		sUsedMemorySize += byteCount;
		// The texture just uploaded is the most recent, so it is never the one freed.
		while (sUsedMemorySize > sMaxMemorySize && sResidentTextures.size() > 1) {
			// The first key is the least recently drawn; its release() removes it through
			// onTextureReleased, so each pass shrinks the map.
			sResidentTextures.keySet().iterator().next().release();
		}
	}

	public static void onTextureDrawn(Texture texture) {
		// The map is in access order: reading an entry makes it the most recently drawn.
		sResidentTextures.get(texture);
	}

	public static void onTextureReleased(Texture texture) {
		// A texture that was never uploaded is not in the map; remove gives null and the total
		// stays as it was.
		Integer byteCount = sResidentTextures.remove(texture);
		if (byteCount != null) {
			sUsedMemorySize -= byteCount;
		}
	}
}
