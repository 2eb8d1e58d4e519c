/*
 * Wraps Arrays.asList in Kotlin null checks: a null array fails the parameter check, and the list
 * is backed by the array.
 */
package app.util;

import java.util.Arrays;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

/* package */abstract class ArraysUtilsJvm extends ArraysUtilsJvmBase {

	public static List asList(Object[] array) {
		Intrinsics.checkParameterIsNotNull(array, "$receiver");
		List list = Arrays.asList(array);
		Intrinsics.checkExpressionValueIsNotNull(list, "ArraysUtilJVM.asList(this)");
		return list;
	}
}
