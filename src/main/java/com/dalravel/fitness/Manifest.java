/*
 * Holds the custom permission name that restricts this app's broadcast receivers.
 */
package com.dalravel.fitness;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.dalravel.fitness.permission.C2D_MESSAGE";
  }
}
