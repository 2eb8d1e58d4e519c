package app.util;

import java.util.List;

import app.internal.NullChecks;

/* package */abstract class ArraysUtilsJvm extends ArraysUtilsJvmBase {

	public static List asList(Object[] array) {
		NullChecks.checkParameterNotNull(array, "$receiver");
		List list = ArraysJvm.asList(array);
		NullChecks.checkExpressionNotNull(list, "ArraysUtilJVM.asList(this)");
		return list;
	}
}
