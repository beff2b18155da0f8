package com.soltatro.android;

import android.os.ParcelFileDescriptor;

/** Runs the sing-box engine on the TUN through its native bindings. */
public final class BoxEngineService extends ProtocolEngine {
    @Override
    int startNative(String configJson, String assetDirectory, ParcelFileDescriptor tun, EngineSocketProtector protector) {
        if (tun == null) return 1; // sing-box reads and writes the TUN itself.
        return NativeBox.start(configJson, assetDirectory, tun.getFd(), protector);
    }
    @Override void stopNative() { try { NativeBox.stop(); } catch (LinkageError ignored) {} }
    @Override boolean isRunning() { try { return NativeBox.running(); } catch (LinkageError ignored) { return false; } }
}
