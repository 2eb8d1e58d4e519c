package app.util;

/**
 * Declares no members; subclasses inherit only the type.
 */
/* package */abstract class ArraysUtilsJvmBase {
}
