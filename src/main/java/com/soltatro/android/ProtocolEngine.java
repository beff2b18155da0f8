package com.soltatro.android;

import android.os.ParcelFileDescriptor;

import java.io.IOException;

/** A native proxy engine: subclasses bind startNative, stopNative and isRunning to their library. */
abstract class ProtocolEngine {
    abstract int startNative(String configJson, String assetDirectory, ParcelFileDescriptor tun, EngineSocketProtector protector);
    abstract void stopNative();
    abstract boolean isRunning();

    /** Fails when the engine returns a non-zero code or its native bindings are missing. */
    final void start(String configJson, String assetDirectory, ParcelFileDescriptor tun, EngineSocketProtector protector) throws IOException {
        String name = getClass().getSimpleName();
        int code;
        try {
            code = startNative(configJson, assetDirectory, tun, protector);
        } catch (LinkageError error) {
            throw new IOException(name + ": native bindings are missing", error);
        }
        if (code != 0) throw new IOException(name + " failed to start (code " + code + ")");
    }

    final void stop() { if (isRunning()) stopNative(); }
}
