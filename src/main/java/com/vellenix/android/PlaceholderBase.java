/*
 * Declares an abstract class with no members, to be inherited.
 */
package com.vellenix.android;

public abstract class PlaceholderBase {
}
