package com.soltatro.android;

/** Keeps an engine's own sockets outside the tunnel. */
interface EngineSocketProtector {
    boolean protect(int fd);
}
