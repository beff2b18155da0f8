package stubs.tv;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

/**
 * Stands in for the device's TUN interface: VpnService.Builder records the session, addresses,
 * routes, DNS servers and mtu it is given, and establish() hands out one end of a pipe as the TUN
 * descriptor (null, as on a device, while the app holds no VPN permission). The last established
 * TUN stays readable in {@link #last}.
 */
@Implements(VpnService.Builder.class)
public class TunShadow {
    public static volatile TunShadow last;

    @RealObject VpnService.Builder builder;
    public String session;
    public int mtu;
    public final List<String> addresses = new ArrayList<>(), routes = new ArrayList<>(), dns = new ArrayList<>();
    public ParcelFileDescriptor tun;

    @Implementation protected VpnService.Builder setSession(String value) { session = value; return builder; }
    @Implementation protected VpnService.Builder setMtu(int value) { mtu = value; return builder; }
    @Implementation protected VpnService.Builder addAddress(String address, int prefix) { addresses.add(address + "/" + prefix); return builder; }
    @Implementation protected VpnService.Builder addRoute(String address, int prefix) { routes.add(address + "/" + prefix); return builder; }
    @Implementation protected VpnService.Builder addDnsServer(String address) { dns.add(address); return builder; }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null;
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        pipe[1].close();
        tun = pipe[0];
        last = this;
        return tun;
    }

    @Resetter public static void reset() { last = null; }
}
