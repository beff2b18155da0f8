package com.soltatro.android;

import java.io.IOException;

final class CatalogRefresh {
    /**
     * Extends IOException so cancellation travels through the same throws clauses as network
     * failures.
     */
    static final class Cancelled extends IOException {}

    static final class Ticket {
        private final long version;
        private Ticket(long v) { version = v; }
    }

    private long version;

    synchronized Ticket ticket() { return new Ticket(version); }
    /**
     * Any ticket issued before this call stops being current, so work still holding it fails
     * requireCurrent.
     */
    synchronized void invalidate() { version++; }
    synchronized boolean current(Ticket ticket) { return ticket != null && ticket.version == version; }
    synchronized void requireCurrent(Ticket ticket) throws Cancelled {
        if (!current(ticket)) throw new Cancelled();
    }

    /** True when a last probe is present and either the path is not an invite subscription or the probe changed. */
    static boolean needsTrialRecovery(String pluginPath, String firstProbe, String lastProbe) {
        return lastProbe != null && !lastProbe.isEmpty()
                && (!pluginPath.contains("/invite/sub/") || !lastProbe.equals(firstProbe));
    }
}
