/*
 * Shared static fields holding the measured bitmap limit; readers must treat 0 as not yet
 * measured.
 */
package com.mivorio.dev638528.app656216;

/**
 * The largest bitmap a hardware canvas can draw, as MaxTextureSizeLinearLayout last read it (0
 * until then).
 */
public final class TextureLimits {
	private TextureLimits() {
	}

	public static int maxBitmapWidth;
	public static int maxBitmapHeight;
}
