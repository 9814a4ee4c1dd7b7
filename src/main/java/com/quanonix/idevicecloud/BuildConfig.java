package com.quanonix.idevicecloud;

public final class BuildConfig
{
  public static final boolean DEBUG = true;
}
