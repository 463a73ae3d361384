/*
 * Creates a java.util.PriorityQueue ordered by the given comparator.
 */
package com.vellenix.android;

import java.util.Comparator;
import java.util.PriorityQueue;

public abstract class PriorityQueues {
   public static PriorityQueue create(Comparator comparator) {
      return new PriorityQueue<>(comparator);
   }
}
