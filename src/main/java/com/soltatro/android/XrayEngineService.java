package com.soltatro.android;

import android.os.ParcelFileDescriptor;

/** Runs the Xray engine through its native bindings. */
public final class XrayEngineService extends ProtocolEngine {
    @Override
    int startNative(String configJson, String assetDirectory, ParcelFileDescriptor tun, EngineSocketProtector protector) {
        if (tun != null) return 1; // A TUN descriptor is not accepted by this engine.
        return NativeXray.start(configJson, assetDirectory, protector);
    }
    /**
     * A LinkageError from missing native bindings makes stop a no-op and running report false.
     */
    @Override void stopNative() { try { NativeXray.stop(); } catch (LinkageError ignored) {} }
    @Override boolean isRunning() { try { return NativeXray.running(); } catch (LinkageError ignored) { return false; } }
}
