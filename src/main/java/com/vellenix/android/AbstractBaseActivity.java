/*
 * Declares an empty abstract base type with no members or behaviour.
 */
package com.vellenix.android;

public abstract class AbstractBaseActivity {
}
