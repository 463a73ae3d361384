/*
 * Empty abstract base class that declares no fields or methods.
 */
package com.vellenix.android;

public abstract class BaseEntity {
}
