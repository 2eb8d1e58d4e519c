/*
 * Declares another abstract class that has no members of its own.
 */
package com.zaltavan.zaltavan;

public abstract class EmptyMarker {
}
