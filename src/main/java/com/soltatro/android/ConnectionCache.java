/*
 * Treats a saved timestamp as fresh for under one day, rejecting unset or future times.
 */
package com.soltatro.android;

final class ConnectionCache {
  static final long MAX_AGE_MILLIS=86_400_000L;
  private ConnectionCache(){}
  static boolean isFresh(long saved,long now){return saved>0&&now>=saved&&now-saved<MAX_AGE_MILLIS;}
}
