/*
 * Holds a static method that takes no arguments and does nothing.
 */
package com.vellenix.android;

public abstract class NoOps {
   public static void noOp() {
   }
}
