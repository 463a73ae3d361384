/*
 * Empty abstract base type that declares no members of its own.
 */
package com.vellenix.android;

public abstract class ProviderBase {
}
