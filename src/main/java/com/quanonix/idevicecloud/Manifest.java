/*
 * Holds the custom permission name, as a string constant, for receiving broadcasts.
 */
package com.quanonix.idevicecloud;

public final class Manifest
{
  public static final class permission
  {
    public static final String RECV_BROADCAST = "com.quanonix.idevicecloud.RECV_BROADCAST";
  }
}
