/*
 * Declares an empty abstract base class with no fields or methods.
 */
package com.zaltavan.zaltavan;

public abstract class AbstractStubA {
}
