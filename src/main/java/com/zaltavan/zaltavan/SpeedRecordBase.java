/*
 * Declares an empty abstract class with no fields, constructors or methods.
 */
package com.zaltavan.zaltavan;

public abstract class SpeedRecordBase {}
