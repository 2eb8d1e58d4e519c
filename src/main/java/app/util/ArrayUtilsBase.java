package app.util;

/**
 * Declares no members; subclasses inherit only the type.
 */
public abstract class ArrayUtilsBase {
}
