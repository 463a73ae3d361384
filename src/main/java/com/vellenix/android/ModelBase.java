/*
 * Empty abstract base type that declares no members or behaviour.
 */
package com.vellenix.android;

public abstract class ModelBase {
}
