/*
 * Derives a maximum image side from the runtime heap limit, so that a square ARGB_8888 bitmap of
 * that side stays within an eighth of it.
 */
package com.fenvonor.yilupai.util;

public class Constants {
	/**
	 * The largest image side to work with: an ARGB_8888 square of that side takes at most an eighth
	 * of the memory the runtime allows.
	 */
	public static int getManagedMaxImageSize() {
		// Example: a 64 MB limit gives 67108864/8/4 = 2,097,152 pixels, which is a side of 1448.
		return (int) Math.sqrt(Runtime.getRuntime().maxMemory() / 8 / 4);
	}
}
