/*
 * Holds one owner object only weakly, so tracking it does not keep it alive. claim replaces the
 * owner, and release clears it only when the caller is the current owner, compared by identity.
 */
package com.soltatro.android;

import java.lang.ref.WeakReference;

final class VpnStatusOwner {
    private WeakReference<Object> owner = new WeakReference<>(null);

    synchronized void claim(Object candidate) {
        owner = new WeakReference<>(candidate);
    }

    synchronized Object current() {
        return owner.get();
    }

    /** Releases ownership only when the caller is the current owner. */
    synchronized boolean release(Object candidate) {
        if (owner.get() != candidate) return false;
        owner.clear();
        return true;
    }
}
