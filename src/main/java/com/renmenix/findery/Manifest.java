/*
 * Holds custom permission names, each prefixed with the application id.
 */
package com.renmenix.findery;

public final class Manifest {

  public static final class permission {

    public static final String UA_DATA = "com.renmenix.findery.permission.UA_DATA";

    public static final String C2D_MESSAGE = "com.renmenix.findery.permission.C2D_MESSAGE";
  }
}
