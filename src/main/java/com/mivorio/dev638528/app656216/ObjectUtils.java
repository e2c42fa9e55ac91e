/*
 * Holds a null-safe equality test.
 */
package com.mivorio.dev638528.app656216;

public final class ObjectUtils {
	private ObjectUtils() {
	}

	/** Null-safe equals: two nulls are equal. */
	public static boolean equal(Object a, Object b) {
		// equal(null, x) for a non-null x is false, without any call on null.
		return a == b || (a != null && a.equals(b));
	}
}
