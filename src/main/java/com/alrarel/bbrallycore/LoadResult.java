/*
 * Carries the loaded assets from the background thread to the renderer; AssetLoadTask nulls every
 * field once they are applied.
 */
package com.alrarel.bbrallycore;

import java.util.LinkedList;

public final class LoadResult
{
	/* state */
	public GhostCar ghostCar = null;
	public Mesh frontendMesh = null;
	public SceneNode cloudNode = null;
	public LinkedList<Texture> textures = new LinkedList<Texture>();
	public LinkedList<Car> cars = new LinkedList<Car>();
	public LinkedList<FontRenderer> fonts = new LinkedList<FontRenderer>();
}
