/*
 * Declares another empty abstract class, which adds no state or behavior to its subclasses.
 */
package com.zaltavan.zaltavan;

public abstract class AbstractUnitBase {

}
