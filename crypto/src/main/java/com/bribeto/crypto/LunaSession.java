package com.bribeto.crypto;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * A session of the logged-in token. Free() hands the session back for reuse; it is never closed,
 * since closing it would destroy the session objects made in it.
 */
public class LunaSession {

    private static final Deque<LunaSession> sFree = new ArrayDeque<>();

    private final int mHandle;

    private LunaSession(int handle) {
        mHandle = handle;
    }

    public static LunaSession GetNewInstance() {
        synchronized (sFree) {
            if (!sFree.isEmpty())
                return sFree.pop();
        }
        return new LunaSession(LunaTokenManager.getInstance().GetLunaAPI().OpenSession());
    }

    public int GetSessionHandle() { return mHandle; }

    public void Free() {
        synchronized (sFree) {
            if (!sFree.contains(this))
                sFree.push(this);
        }
    }
}
