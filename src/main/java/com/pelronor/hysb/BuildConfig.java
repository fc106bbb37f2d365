package com.pelronor.hysb;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
