/*
 * Holds the app's C2D_MESSAGE permission name as a constant.
 */
package com.solrenia.whatup;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.solrenia.whatup.permission.C2D_MESSAGE";
  }
}
