/*
 * Exposes a fixed-size list over an array by delegating to ArraysUtilsJvm.
 */
package app.util;

import java.util.List;

/**
 * Static utility methods pertaining to arrays.
 */
public abstract class ArrayUtils extends ArrayUtilsBase {

	public static List asList(Object[] array) {
		return ArraysUtilsJvm.asList(array);
	}
}
