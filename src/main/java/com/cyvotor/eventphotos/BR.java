/*
 * Assigns an integer id to each bindable property name; InnerBrLookup in DataBinderMapperImpl maps
 * these same ids back to their names.
 */
package com.cyvotor.eventphotos;

public class BR {
  public static final int _all = 0;

  public static final int asset = 1;

  public static final int comment = 2;

  public static final int event = 3;

  public static final int eventSettings = 4;

  public static final int events = 5;

  public static final int invites = 6;

  public static final int purchase = 7;

  public static final int user = 8;
}
