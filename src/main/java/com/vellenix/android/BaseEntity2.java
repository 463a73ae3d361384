/*
 * Empty abstract base class with no fields or methods of its own.
 */
package com.vellenix.android;

public abstract class BaseEntity2 {
}
