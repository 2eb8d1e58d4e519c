/*
 * Forwards firstOrNull to the method of the same name in IterableUtilsBase.
 */
package app.util;

public abstract class IterableUtils extends IterableUtilsBase {

	public static Object firstOrNull(Iterable iterable) {
		return IterableUtilsBase.firstOrNull(iterable);
	}
}
