package edu.mx.nemaxapp;

/**
 * The permission string is the application ID plus ".permission.C2D_MESSAGE", so it must change
 * together with BuildConfig.APPLICATION_ID.
 */
public final class Manifest {
  public static final class permission {
    /**
     * Permission required to receive GCM messages.
     */
    public static final String C2D_MESSAGE = "edu.mx.nemaxapp.sanroberto.permission.C2D_MESSAGE";
  }
}
