/*
 * Empty abstract base type with no members or behaviour of its own.
 */
package com.vellenix.android;

public abstract class BaseCatalogItem {
}
