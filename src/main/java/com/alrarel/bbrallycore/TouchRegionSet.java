/*
 * Holds the buttons of one screen; clear detaches each button's three textures and then drops the
 * array.
 */
package com.alrarel.bbrallycore;

public final class TouchRegionSet {
	ScreenButton[] regions=null;
	
	public final void clear() {
		if (regions!=null) {
			for (int i=0; i<regions.length; i++) {
				ScreenButton region=regions[i];
				region.normalTexture=null;
				region.pressedTexture=null;
				region.disabledTexture=null;
				regions[i]=null;
			}
			regions=null;
		}
	}
}
