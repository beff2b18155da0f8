package com.soltatro.android;

import android.os.ParcelFileDescriptor;

/** Runs the AmneziaWG userspace engine on the TUN through its native bindings. */
public final class AwgEngineService extends ProtocolEngine {
    /** configJson here is the userspace key=value config from AwgConfig.userspace. */
    @Override
    int startNative(String configJson, String assetDirectory, ParcelFileDescriptor tun, EngineSocketProtector protector) {
        if (tun == null) return 1;
        return NativeAwg.start(configJson, tun.getFd(), protector);
    }
    @Override void stopNative() { try { NativeAwg.stop(); } catch (LinkageError ignored) {} }
    @Override boolean isRunning() { try { return NativeAwg.running(); } catch (LinkageError ignored) { return false; } }
}
