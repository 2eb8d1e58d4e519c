package app.util;

import java.util.Iterator;

public abstract class IterableUtilsBase {

	/**
	 * Returns the first element, or null when there is none.
	 */
	public static Object firstOrNull(Iterable iterable) {
		Iterator iterator = iterable.iterator();
		return iterator.hasNext() ? iterator.next() : null;
	}
}
