/*
 * Tests one bit of an int flag set, e.g. 12 (0b1100) gives true.
 */
package com.mivorio.dev245803.app672575;

public final class FlagUtils {

	public static boolean hasBitEight(int flags) {
		// "00001000" = 0x8
		if ((flags & 0x08) == 0) {
			return false;
		} else {
			return true;
		}
	}
}
